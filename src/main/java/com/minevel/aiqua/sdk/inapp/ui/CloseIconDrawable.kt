package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A close icon [size] pixels square. The bitmap with its own background fills it; the bare one is
 * drawn at the inner close size, centred.
 */
class CloseIconDrawable(context: Context, private val bitmap: Bitmap, private val size: Int, withBg: Boolean) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val iconSize = if (withBg) size else minOf(size, InAppDimensions(context).closeSize.toInt())

    override fun draw(canvas: Canvas) {
        val b = bounds
        val side = iconSize * minOf(b.width(), b.height()) / size.coerceAtLeast(1)
        val left = b.centerX() - side / 2
        val top = b.centerY() - side / 2
        canvas.drawBitmap(bitmap, null, Rect(left, top, left + side, top + side), paint)
    }

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
