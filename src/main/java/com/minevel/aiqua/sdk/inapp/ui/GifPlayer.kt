/*
 * Loads an animated image for a URL from the file cache and draws it scaled to cover a view,
 * optionally clipped to a centered circle with a drop shadow. loadUrl decodes the cached file off
 * the main thread, records the intrinsic size and calls updateScale; setSize recomputes the same
 * scale and offsets when the view size changes. draw paints one frame and, while running,
 * schedules invalidateTask on the host callback so that the host redraws again about every
 * INVALIDATE_DELAY ms. start and stop toggle the running flag and forward to the decoded
 * drawable's own start and stop.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import cache.FileCache
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.Logger
import res.Colors

internal class GifPlayer {
    companion object {
        /**
         * Milliseconds between a drawn frame and the next invalidation request while running.
         */
        private const val INVALIDATE_DELAY = 15L
    }

    var drawable: Drawable? = null
        private set
    /**
     * Held weakly so this player does not keep the host callback alive; once it is cleared, both
     * invalidation and rescheduling stop.
     */
    private var callbackRef: WeakReference<Drawable.Callback>? = null
    /**
     * Gates animation and the redraw loop; start may be called before loading finishes, because
     * loadUrl calls startAnimation after decoding.
     */
    private var running = false
    private var intrinsicWidth = 0
    private var intrinsicHeight = 0
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * A scale of zero means there is nothing to draw yet, and draw returns before scheduling
     * another frame.
     */
    private var scale = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * A positive diameter switches draw to the circular path; the bitmap, canvas and paints below
     * exist only after updateScale has run with a nonzero size.
     */
    private var circleDiameter = 0
    private var circleBitmap: Bitmap? = null
    private var circleCanvas: Canvas? = null
    private var circlePaint: Paint? = null
    private var shadowPaint: Paint? = null

    /**
     * Posted through scheduleDrawable in draw; asking the callback to invalidate leads to the next
     * draw call, which schedules this again.
     */
    private val invalidateTask = object: Runnable {
        override fun run() {
            val drawable = drawable ?: return
            val callback = callbackRef?.get() ?: return
            callback.invalidateDrawable(drawable)
        }
    }

    // Below API 28 animated images are decoded as a Movie; otherwise, or if that fails, as a platform drawable.
    @Suppress("DEPRECATION")
    private fun decodeDrawable(file: File): Drawable? {
        // On API 28 and above the when yields null, so the stream decoder is used directly; decode
        // exceptions are logged and turn into null.
        return when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> decodeMovie(file)
            else -> null
        } ?: try {
            FileInputStream(file).use { Drawable.createFromStream(it, null) }
        } catch (e: Throwable) {
            Logger.warnThrowable(e, "load drawable failed: %s", file)
            null
        }
    }

    /**
     * Returns null when decoding throws or when Movie.decodeStream yields no movie.
     */
    @Suppress("DEPRECATION")
    private fun decodeMovie(file: File): MovieDrawable? {
        val movie = try {
            FileInputStream(file).use { Movie.decodeStream(it) }
        } catch (e: Throwable) {
            Logger.warnThrowable(e, "load movie failed: %s", file)
            null
        }
        return if (movie != null) {
            MovieDrawable(movie)
        } else {
            null
        }
    }

    private fun startAnimation() {
        if (!running) {
            return
        }
        val drawable = drawable
        if (drawable is MovieDrawable) {
            drawable.start()
        } else if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            drawable is AnimatedImageDrawable
        ) {
            // Without an infinite repeat count the platform drawable would stop looping after its
            // encoded repeat count.
            drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
            drawable.start()
        }
    }

    private fun stopAnimation() {
        // Runs only after stop has cleared the flag, so a call while still running does nothing.
        if (running) {
            return
        }
        val drawable = drawable
        if (drawable is MovieDrawable) {
            drawable.stop()
        } else if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            drawable is AnimatedImageDrawable
        ) {
            drawable.stop()
        }
    }

    fun setSize(context: Context, vw: Int, vh: Int) {
        if (viewWidth != vw || viewHeight != vh) {
            Logger.debug("size changed: %dx%d -> %dx%d", viewWidth, viewHeight, vw, vh)
            viewWidth = vw
            viewHeight = vh
            updateScale(context)
        }
    }

    // Scales the image to cover the view, centered.
    private fun updateScale(context: Context) {
        if (
            viewWidth == 0 || viewHeight == 0 ||
            intrinsicWidth == 0 || intrinsicHeight == 0) {
            scale = 0f
            offsetX = 0f
            offsetY = 0f
            return
        }
        // Example: a 200x100 image in a 100x100 view gives scaleX 2 and scaleY 1, so the scale is
        // 1, the scaled size is 200x100 and offsetX is -50, cropping 50 px on each side.
        val scaleX = intrinsicWidth.toFloat() / viewWidth.toFloat()
        val scaleY = intrinsicHeight.toFloat() / viewHeight.toFloat()
        val minScale = min(scaleX, scaleY)
        val scale = 1f / minScale
        val scX = intrinsicWidth * scale
        val scY = intrinsicHeight * scale
        val ofsX = (viewWidth - scX) / 2f
        val ofsY = (viewHeight - scY) / 2f
        this.scale = scale
        offsetX = ofsX
        offsetY = ofsY
        Logger.debug(
            "draw information: %f, %fx%f, %dx%d, %dx%d",
            scale, ofsX, ofsY,
            viewWidth, viewHeight,
            intrinsicWidth, intrinsicHeight
        )
        if (circleDiameter > 0) {
            // The offscreen bitmap matches the view size, and the BitmapShader reads from it, so
            // anything drawn into circleCanvas later appears inside the circle drawn with
            // circlePaint.
            val cb = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            val dimensions = InAppDimensions(context)
            circleCanvas = Canvas(cb)
            circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(cb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            // The paint colour is transparent, so drawing with it leaves only the shadow layer
            // visible under the image circle; the shadow values come from InAppDimensions.
            shadowPaint = Paint().apply{
                color = Color.TRANSPARENT
                setShadowLayer(
                    dimensions.cornerRadius,
                    dimensions.messageSize,
                    dimensions.messageHeight,
                    ContextCompat.getColor(context, Colors.shadowColor)
                )
            }
            Logger.debug(
                "diameter: %d, %f, %f, %f",
                circleDiameter, dimensions.cornerRadius,
                dimensions.messageSize, dimensions.messageHeight
            )
            circleBitmap = cb
        }
    }

    fun loadUrl(
        context: Context,
        url: String,
        callback: Drawable.Callback,
        diameter: Int,
        loadedCallback: Runnable?,
        failedCallback: Runnable?
    ) {
        // Fields are written on the main thread, and only file lookup and decoding run on the IO
        // dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            Logger.debug("load: %s, %d", url, diameter)
            callbackRef = WeakReference(callback)
            // Set before updateScale below, so the circle bitmap and paints are allocated for this
            // diameter.
            circleDiameter = diameter
            drawable = withContext(Dispatchers.IO) {
                val cachePath = FileCache.getFile(context, url)
                cachePath?.let { decodeDrawable(it) }
            }
            drawable?.also {
                intrinsicWidth = it.intrinsicWidth
                intrinsicHeight = it.intrinsicHeight
                // Bounds are in image pixels, and draw maps them to the view through its translate
                // and scale.
                it.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }
            updateScale(context)
            if (drawable != null) {
                Logger.debug("load url success: %b, %s, %s", running, drawable, url)
                startAnimation()
                loadedCallback?.run()
            } else {
                Logger.debug("load url failed: %s", url)
                failedCallback?.run()
            }
        }
    }

    fun draw(canvas: Canvas) {
        val drawable = drawable ?: return
        if (scale == 0F) {
            return
        }
        if (circleDiameter > 0) {
            val cb = circleBitmap ?: return
            val cc = circleCanvas ?: return
            val cp = circlePaint ?: return
            val sp = shadowPaint ?: return
            // The bitmap is cleared each frame so transparent image areas do not keep earlier
            // frames.
            cb.eraseColor(Color.TRANSPARENT)
            cc.apply {
                save()
                translate(offsetX, offsetY)
                scale(scale, scale)
                drawable.draw(this)
                restore()
            }
            // The shadow circle is drawn first so the image circle covers its inner part.
            canvas.drawCircle(
                viewWidth / 2f,
                viewHeight / 2f,
                circleDiameter / 2f,
                sp
            )
            canvas.drawCircle(
                viewWidth / 2f,
                viewHeight / 2f,
                circleDiameter / 2f,
                cp
            )
        } else {
            canvas.apply {
                save()
                translate(offsetX, offsetY)
                scale(scale, scale)
                drawable.draw(this)
                restore()
            }
        }
        // Scheduling only while running stops the redraw loop after stop; the early returns above
        // also skip scheduling.
        if (running) {
            callbackRef?.get()?.scheduleDrawable(
                drawable, invalidateTask,
                SystemClock.uptimeMillis() + INVALIDATE_DELAY
            )
        }
    }

    fun start() {
        if (running) {
            return
        }
        Logger.debug("start")
        running = true
        startAnimation()
    }

    fun stop() {
        if (!running) {
            return
        }
        Logger.debug("stop")
        running = false
        stopAnimation()
    }
}
