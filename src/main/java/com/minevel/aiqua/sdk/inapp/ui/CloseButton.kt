package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import res.DrawableIds

/**
 * Image button for the badge close control and the per-message close controls.
 */
internal class CloseButton : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setDrawable(withBg: Boolean) {
        val style = InAppDimensions(context)
        val resId = if (withBg) DrawableIds.CLOSE_BG else DrawableIds.CLOSE

        // The drawable resource must be a bitmap drawable; any other drawable type makes this cast
        // throw.
        val bitmap = (ContextCompat.getDrawable(context, resId) as BitmapDrawable).bitmap
        // The badge size is truncated to whole pixels.
        val size = style.badgeSize.toInt()

        // The bitmap with its own background fills the icon; the bare one is drawn at the inner
        // close size.
        val iconSize = if (withBg) size else minOf(size, style.closeSize.toInt())

        setImageDrawable(CloseIconDrawable(bitmap, size, iconSize))
    }

}
