/*
 * Hosts a campaign's badge view inside a draggable layout and keeps it snapped to a screen edge.
 * The badge view is built with this container as its listener, so its close and action callbacks
 * arrive here. Close either collapses the badge or is passed on to the outer listener, depending
 * on the campaign mode. Edge limits depend on the message width and this view's width, so they are
 * recomputed and the badge is re-snapped each time the size changes.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import app.logging.Logger
import actions.ActionListener
import actions.EventTracker
import model.Campaign

class BadgeContainer(
    context: Context,
    val campaign: Campaign,
    actionListener: ActionListener,
    expanded: Boolean
) : DraggableLayout(context, actionListener), ActionListener {

    /**
     * The mode is read once, at construction; mode 1 makes close collapse the badge instead of
     * forwarding close to the outer listener.
     */
    private val mode = campaign.getMode()

    private val draggableView: DraggableView = BadgeContainerView(
        context, campaign, false,
        EventTracker.toArrowDirection(campaign.anchor),
        this, this)

    val expanded: Boolean
        get() = badgeView.expanded

    /**
     * This cast always holds, because draggableView is only ever created as a BadgeContainerView.
     */
    private val badgeView: BadgeContainerView
        get() = draggableView as BadgeContainerView

    /**
     * Derived from the draggable view's current y position, truncated to whole pixels.
     */
    val topMargin: Int get() = draggableView.y.toInt()

    override fun getDraggableView(): DraggableView {
        return draggableView
    }

    init {
        badgeView.translationY = campaign.getBadgeOffset().toFloat()
        updateEdgeBounds()
        clipChildren = false
        addView(deleteButton)
        addView(draggableView)

        // Only mode 1 campaigns that are expanded by default get the constructor's expanded flag
        // applied here.
        if (mode == 1 && campaign.isExpandedByDefault()) {
            badgeView.toggleExpanded(expanded, false)
        }

        // The first snap is posted so it runs on a later pass of the message queue, after
        // construction has finished.
        post { showBadgeDelayed(this) }
    }

    /**
     * For example, with messageWidth 200, messageGap 8, edgeMargin 16, padding 12 and viewWidth
     * 1080, leftEdgeX is -192 and rightEdgeX is 844.
     */
    private fun updateEdgeBounds() {
        leftEdgeX = -badgeView.messageWidth - dimension.messageGap + dimension.edgeMargin
        rightEdgeX = viewWidth - dimension.edgeMargin - dimension.padding - badgeView.messageWidth - dimension.messageGap
    }

    override fun onDismiss() { }

    override fun onClose() {
        // In mode 1, dismiss is tracked only when the badge was expanded, and only if the campaign
        // allows it; the badge is then collapsed in place.
        if (mode == 1) {
            if (badgeView.expanded) {
                if (EventTracker.shouldTrackDismiss(campaign)) {
                    EventTracker.trackDismiss(context, campaign)
                }
            }
            badgeView.toggleExpanded(true, false)
        } else {
            actionListener.onClose()
        }
        // Both branches end by snapping back to an edge.
        snapToEdge()
    }

    override fun onAction(action: String) {
        actionListener.onAction(action)
    }

    override fun onDirectionChanged() {
        // The badge direction is the mirror of the drag direction: landing on the LEFT side points
        // the badge RIGHT and moves the anchor to "topRight".
        when (direction) {
            Direction.LEFT -> {
                badgeView.setBadgeDirection(Direction.RIGHT)
                campaign.anchor?.updatePosition("topRight")
            }

            Direction.RIGHT -> {
                badgeView.setBadgeDirection(Direction.LEFT)
                campaign.anchor?.updatePosition("topLeft")
            }

            else -> {}
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(width, height, oldw, oldh)
        Logger.i("onSizeChanged: %dx%d -> %dx%d", oldw, oldh, width, height)
        viewWidth = width
        viewHeight = height
        // Deferred so the message drawable and edge limits are rebuilt after the size change has
        // been handled.
        post { onSizeReady(this) }
    }

    companion object {
        private fun onSizeReady(badge: BadgeContainer) {
            val badgeView = badge.draggableView as BadgeContainerView
            // The drawable is rebuilt first, because the edge limits read the message width and
            // the new view width.
            badgeView.setupMessageDrawable(badge.viewWidth)
            badge.updateEdgeBounds()
            badge.snapToEdge(true)
        }

        private fun showBadgeDelayed(badge: BadgeContainer) {
            badge.snapToEdge(true)
        }
    }
}
