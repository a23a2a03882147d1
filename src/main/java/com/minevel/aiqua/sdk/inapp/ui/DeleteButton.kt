/*
 * Creates the delete target shown while a badge is dragged; its size and bottom margin come from
 * InAppDimensions and its image from the delete drawable.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import res.DrawableIds

/**
 * Square icon of iconSize pixels, centered at the bottom of a RelativeLayout parent and hidden
 * until shown.
 */
class DeleteButton @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : AppCompatImageView(context, attributeSet) {

    init {
        val dimensions = InAppDimensions(context)
        // The float dimensions are truncated to whole pixels, and these rules take effect only
        // under a RelativeLayout parent.
        val params = RelativeLayout.LayoutParams(dimensions.iconSize.toInt(), dimensions.iconSize.toInt())
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.bottomMargin = dimensions.bottomMargin.toInt()
        setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.deleteIcon))
        layoutParams = params
        // GONE rather than INVISIBLE, so the button takes no room until a drag shows it.
        visibility = View.GONE
    }
}
