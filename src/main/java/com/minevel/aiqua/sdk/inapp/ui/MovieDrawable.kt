/*
 * Draws an android.graphics.Movie as a Drawable, picking the frame from the time elapsed since
 * start() and looping over the movie's duration. A translucent alpha or a color filter is applied
 * by drawing the movie into an offscreen ARGB bitmap and painting that through a BitmapShader
 * paint. Once alpha returns to 255 with no filter, the bitmap, canvas and paint are dropped and
 * the movie draws straight to the target canvas.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import app.logging.Logger

class MovieDrawable(private val movie: Movie) : Drawable() {

  /**
   * Uptime millis recorded by start(); 0 means not playing, so draw() leaves the movie on whatever
   * frame it last had.
   */
  private var startTime: Long = 0
  private val duration = movie.duration()

  // BEGIN ALPHA HANDLING
  private var bitmap: Bitmap? = null
  private var canvas: Canvas? = null
  private var paint: Paint? = null

  /**
   * Skipped when the movie reports a zero width or height; paint then stays null, so alpha and
   * filter calls have no effect.
   */
  private fun ensureBitmap() {
    if (bitmap == null && movie.width() > 0 && movie.height() > 0) {
      val movieBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888)
      this.canvas = Canvas(movieBitmap)
      this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(movieBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
      }
      bitmap = movieBitmap
    }
  }

  /**
   * Drops the offscreen path only when nothing needs it: a paint exists, at full alpha, with no
   * filter.
   */
  private fun releaseBitmap() {
    if (paint != null && paint?.alpha == 255 && paint?.colorFilter == null) {
      canvas = null
      paint = null
      bitmap = null
    }
  }

  override fun getAlpha(): Int = paint?.alpha ?: super.getAlpha()

  override fun getColorFilter(): ColorFilter? = paint?.colorFilter ?: super.getColorFilter()

  override fun setAlpha(alpha: Int) {
    if (alpha >= 255) {
      paint?.alpha = alpha
      releaseBitmap()
    } else {
      ensureBitmap()
      paint?.alpha = alpha
    }
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    if (colorFilter == null) {
      paint?.colorFilter = null
      releaseBitmap()
    } else {
      ensureBitmap()
      paint?.colorFilter = colorFilter
    }
  }

  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
  // END ALPHA HANDLING

  fun start() {
    Logger.log("start: %d", duration)
    startTime = SystemClock.uptimeMillis()
  }

  fun stop() {
    Logger.log("stop")
    startTime = 0
  }

  override fun draw(canvas: Canvas) {
    if (startTime > 0 && duration > 0) {
      // Loops playback: with duration 1000 ms and 2350 ms since start, the frame time is 350.
      val relTime = ((SystemClock.uptimeMillis() - startTime) % duration).toInt()
      movie.setTime(relTime)
    }

    // With a paint the movie goes to the backing bitmap, which the paint's shader draws
    paint?.let {
      movie.draw(this.canvas, 0f, 0f)
      canvas.drawPaint(it)
    } ?: movie.draw(canvas, 0f, 0f)
  }

  override fun getIntrinsicHeight(): Int = movie.height()

  override fun getIntrinsicWidth(): Int = movie.width()
}
