/*
 * Draws a bitmap scaled to a square centred in the drawable's bounds, with the square's side
 * keeping the iconSize-to-size ratio of the shorter bound. onBoundsChange works out the target
 * rectangle once, and draw only paints into it.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A close icon [size] pixels square, its bitmap drawn [iconSize] pixels square in the centre.
 */
class CloseIconDrawable(private val bitmap: Bitmap, private val size: Int, private val iconSize: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Where the bitmap is drawn, worked out each time the bounds change.
    private val target = Rect()

    override fun onBoundsChange(bounds: Rect) {
        // Multiplying before dividing keeps integer precision, and raising size to at least 1
        // rules out division by zero. Example: size 48, iconSize 24 and bounds 96×80 give a side
        // of 24*80/48 = 40.
        val side = iconSize * minOf(bounds.width(), bounds.height()) / size.coerceAtLeast(1)
        val left = bounds.centerX() - side / 2
        val top = bounds.centerY() - side / 2
        target.set(left, top, left + side, top + side)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, null, target, paint)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    /**
     * Alpha and colour filter are set on the paint, so they apply to every later draw.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
