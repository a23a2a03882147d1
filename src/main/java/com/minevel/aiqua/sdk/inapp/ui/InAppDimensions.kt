/*
 * Reads the in-app layout dimensions from resources once, at construction, into immutable pixel
 * values.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import res.Dimens

/**
 * Each value comes from Resources.getDimension, so it is already scaled for the device's display
 * metrics and may be fractional.
 */
class InAppDimensions(context: Context) {
    val padding: Float
    val edgeMargin: Float
    val cornerRadius: Float
    val badgeSize: Float
    val messageSize: Float
    val messageHeight: Float
    val iconSize: Float
    val bottomMargin: Float
    val closeSize: Float
    val messageGap: Float
    val closeMargin: Float

    /**
     * Every property is assigned exactly once here, so each val is fixed for the life of the
     * instance.
     */
    init {
        val resources = context.resources
        padding = resources.getDimension(Dimens.padding)
        edgeMargin = resources.getDimension(Dimens.edgeMargin)
        badgeSize = resources.getDimension(Dimens.badgeSize)
        cornerRadius = resources.getDimension(Dimens.cornerRadius)
        messageSize = resources.getDimension(Dimens.messageSize)
        messageHeight = resources.getDimension(Dimens.messageHeight)
        iconSize = resources.getDimension(Dimens.iconSize)
        bottomMargin = resources.getDimension(Dimens.bottomMargin)
        closeSize = resources.getDimension(Dimens.closeSize)
        messageGap = resources.getDimension(Dimens.messageGap)
        closeMargin = resources.getDimension(Dimens.closeMargin)
    }
}

