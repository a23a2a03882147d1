/*
 * Turns raw touch events into a decision between a drag and a tap. Movement is measured from the
 * touch-down point until it passes the touch slop; from then on each move is passed on as a delta,
 * and the release as a drop. Subclasses supply the badge view, and setBadgeView loads the campaign
 * image into it.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import actions.ActionListener
import inapp.InAppException
import model.Campaign
import kotlin.math.hypot

/**
 * The part of a badge that the user drags. A move past the touch slop is a drag, reported to the
 * [DragListener]; a touch that ends without one is a tap, reported as [ActionListener.onClose].
 */
abstract class DraggableView(
    context: Context,
    val campaign: Campaign,
    var direction: ArrowDirection,
    protected val actionListener: ActionListener,
    private val dragListener: DragListener
) : RelativeLayout(context) {

    interface DragListener {
        /** The view was dragged by [dx], [dy] pixels since the last call. */
        fun onDrag(view: DraggableView, dx: Float, dy: Float)

        fun onDrop(view: DraggableView)
    }

    abstract val badgeView: View

    val notificationId: Long
        get() = campaign.notificationId

    val dimension = InAppDimensions(context)

    /**
     * The touch slop is in pixels scaled for this display.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    /** Plays the campaign's image (a GIF) in the badge, cropped to a circle of the badge size. */
    @Throws(InAppException::class)
    fun setBadgeView(campaign: Campaign) {
        val url = campaign.imageUrl
        // A missing or empty URL is rejected before the cast below, which needs badgeView to be a
        // GifView.
        if (url.isNullOrEmpty()) {
            throw InAppException("No badge image for campaign ${campaign.notificationId}")
        }
        (badgeView as GifView).loadUrl(url, dimension.badgeSize.toInt())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used because the view itself moves while dragging,
                // which would shift view-local coordinates.
                lastX = event.rawX
                lastY = event.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - lastX
                val dy = event.rawY - lastY
                // Until a drag starts, lastX and lastY stay at the down point, so the slop is
                // measured from there. Example: with a slop of 16, a move of 10,10 (about 14) is
                // ignored, while one of 12,12 (about 17) starts the drag with dx 12.
                if (dragging || hypot(dx, dy) > touchSlop) {
                    dragging = true
                    lastX = event.rawX
                    lastY = event.rawY
                    dragListener.onDrag(this, dx, dy)
                }
            }
            // A release without a drag is a tap, and a cancel never counts as one.
            MotionEvent.ACTION_UP -> if (dragging) dragListener.onDrop(this) else actionListener.onClose()
            MotionEvent.ACTION_CANCEL -> if (dragging) dragListener.onDrop(this)
        }
        // Consuming every event, ACTION_DOWN included, keeps the later moves and the release
        // coming to this view.
        return true
    }
}
