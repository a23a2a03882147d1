/*
 * A draggable badge that shows a GIF, an optional close button and, in the bubble style, two
 * tooltip message views: one for each arrow direction. The current direction picks the active
 * pair: LEFT uses messageView and messageCloseButton, and RIGHT uses the second pair.
 * toggleExpanded flips the shared expanded flag, either instantly or with a slide, scale and fade
 * animation, and logs an open or close event when animated. The hidden offset comes from
 * messageWidth, so setupMessageDrawable must have run first. In other styles the message fields
 * stay null and both sizes stay zero.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import actions.ActionListener
import actions.EventTracker
import inapp.InAppException
import model.Campaign
import res.LayoutIds
import res.ViewIds

/**
 * expanded is the starting state: in the bubble style, true makes init show the active message
 * pair at once.
 */
internal class BadgeContainerView @Throws(InAppException::class)
constructor(
    context: Context,
    campaign: Campaign,
    var expanded: Boolean,
    direction: ArrowDirection,
    actionListener: ActionListener,
    dragListener: DraggableView.DragListener
) :
    DraggableView(context, campaign, direction, actionListener, dragListener) {

    /**
     * Read once at construction, and every style check below uses this copy.
     */
    private val badgeStyle = campaign.badgeStyle
    override val badgeView: GifView
    private val closeButton: CloseButton?

    private val messageView: MessageView?
    private val secondMessageView: MessageView?
    private val messageCloseButton: CloseButton?
    private val secondMessageCloseButton: CloseButton?

    private var messageHeight = 0
    /**
     * Set by setupMessageDrawable: a third of it becomes the horizontal hidden offset in
     * toggleExpanded.
     */
    var messageWidth = 0

    /**
     * Restores the resting pose, which is both the expanded look and the end point of animateIn.
     */
    private fun View.resetView(): View {
        alpha = 1f
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        return this
    }

    private fun setupCloseButton(): CloseButton? {
        return closeButton?.apply {
            setDrawable(true)
            // This close goes straight to the listener, with no collapse animation.
            setOnClickListener { actionListener.onClose() }
            visibility = VISIBLE
        }
    }

    /**
     * Applies the collapsed pose. With messageHeight 120 and edgeMargin 40, y = -(120 - 40) / 4 =
     * -20. If messageHeight is at most edgeMargin, y is 0.
     */
    private fun View.prepareHidden(x: Float, addY: Boolean) {
        // addY is true only for message views, so close buttons shift only sideways.
        val y = if (addY && messageHeight > dimension.edgeMargin) -(messageHeight - dimension.edgeMargin) / 4f else 0f
        alpha = 0.3f
        translationX = x
        translationY = y
        scaleX = 0.5f
        scaleY = 0.5f
    }

    /**
     * Snaps to the hidden pose first so the animation always starts from the same place.
     */
    private fun View.animateIn(x: Float, addY: Boolean) {
        visibility = VISIBLE
        prepareHidden(x, addY)
        animate()
            .alpha(1f)
            .translationX(0f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(DecelerateInterpolator(1f))
            .start()
    }

    /**
     * Animates from the resting pose to the same pose prepareHidden sets, then hides the view.
     */
    private fun View.animateOut(x: Float, addY: Boolean, notifyAction: Boolean) {
        visibility = VISIBLE
        resetView()
        val y = if (addY && messageHeight > dimension.edgeMargin) -(messageHeight - dimension.edgeMargin) / 4f else 0f
        animate()
            .alpha(0.3f)
            .translationX(x)
            .translationY(y)
            .scaleX(0.5f)
            .scaleY(0.5f)
            .setDuration(ANIMATION_DURATION)
            .withEndAction {
                // Runs after the 200 ms animation, so the view stays visible while it shrinks.
                visibility = INVISIBLE
                // Only the collapsing message (not its close button) may close the badge
                if (addY &&
                    (notifyAction || campaign.closeOnCollapse)
                ) {
                    actionListener.onClose()
                }
            }
            .setInterpolator(AccelerateInterpolator(1f))
            .start()
    }

    /**
     * The instant variant. The inactive pair gets the mirrored offset -xHidden. setBadgeDirection
     * changes only visibility, so this keeps both pairs in matching transforms when the direction
     * later switches.
     */
    private fun toggleMessages(
        messageVisible: MessageView,
        messageHidden: MessageView,
        closeVisible: CloseButton?,
        closeHidden: CloseButton?,
        xHidden: Float
    ) {
        if (expanded) {
            messageVisible.prepareHidden(xHidden, true)
            messageHidden.prepareHidden(-xHidden, true)
            // Only the active views change visibility, and the inactive ones keep whatever
            // setBadgeDirection gave them.
            messageVisible.visibility = INVISIBLE
            if (closeVisible != null && closeHidden != null) {
                closeVisible.prepareHidden(xHidden, false)
                closeHidden.prepareHidden(-xHidden, false)
                closeVisible.visibility = INVISIBLE
            }

            expanded = false
        } else {
            messageVisible.resetView()
            messageHidden.resetView()
            messageVisible.visibility = VISIBLE
            if (closeVisible != null && closeHidden != null) {
                closeVisible.resetView()
                closeHidden.resetView()
                closeVisible.visibility = VISIBLE
            }

            expanded = true
        }
    }

    /**
     * Only the active pair animates, and the inactive pair is snapped to its mirrored pose at
     * once. notifyAction is passed to animateOut, where it can close the whole badge.
     */
    private fun toggleMessagesAnimated(
        messageVisible: MessageView,
        messageHidden: MessageView,
        closeVisible: CloseButton?,
        closeHidden: CloseButton?,
        xHidden: Float,
        notifyAction: Boolean
    ) {
        if (expanded) {
            messageVisible.animateOut(xHidden, true, notifyAction)
            messageHidden.prepareHidden(-xHidden, true)

            if (closeVisible != null && closeHidden != null) {
                closeVisible.animateOut(xHidden, false, notifyAction)
                closeHidden.prepareHidden(-xHidden, false)
            }

            // Records the toggle under this badge's notificationId, before the animation finishes.
            EventTracker.trackBadgeToggle(context, notificationId, "close")
            expanded = false
        } else {
            messageVisible.animateIn(xHidden, true)
            messageHidden.resetView()

            if (closeVisible != null && closeHidden != null) {
                closeVisible.animateIn(xHidden, false)
                closeHidden.resetView()
            }

            EventTracker.trackBadgeToggle(context, notificationId, "open")
            expanded = true
        }
    }

    /**
     * Lays out the bubble messages: it builds drawables sized from the screen width, then binds
     * the text, margin and click handling.
     */
    private fun setupMessages() {
        if (badgeStyle != STYLE_BUBBLE) {
            messageHeight = 0
            messageWidth = 0
            return
        }

        setupMessageDrawable(resources.displayMetrics.widthPixels)
        val message = campaign.message
        // Centers short messages against edgeMargin. With edgeMargin 40 and messageHeight 24 the
        // margin is 16 / 2 = 8. Messages taller than 40 get 0, because the clamp applies before
        // the division.
        val topMargin = (dimension.edgeMargin.toInt() - messageHeight).coerceAtLeast(0) / 2
        val binder = MessageBinder(message, topMargin, this)

        messageView?.let(binder::bindMessage)
        secondMessageView?.let(binder::bindMessage)
    }

    /**
     * Public so the drawables can be rebuilt for another width. Both size fields come from the
     * LEFT drawable.
     */
    fun setupMessageDrawable(drawableWidth: Int) {
        if (badgeStyle != STYLE_BUBBLE) return

        // The message may use the width left after the padding, the badge edge, the gap and the
        // close margin.
        val maxWidth = drawableWidth - dimension.padding - dimension.edgeMargin - dimension.messageGap - dimension.closeMargin
        val message = campaign.message
        val drawable = TooltipDrawable(context, message, maxWidth, ArrowDirection.LEFT)
        val secondDrawable = TooltipDrawable(context, message, maxWidth, ArrowDirection.RIGHT)

        messageHeight = drawable.intrinsicHeight
        messageWidth = drawable.intrinsicWidth

        messageView?.setImageDrawable(drawable)
        secondMessageView?.setImageDrawable(secondDrawable)
    }

    /**
     * Returns early unless the style is bubble and both message views exist. With messageWidth
     * 300, the hidden offset is -100 for LEFT and +100 for RIGHT.
     */
    fun toggleExpanded(animated: Boolean, notifyAction: Boolean) {
        if (badgeStyle != STYLE_BUBBLE) return

        val message = messageView ?: return
        val secondMessage = secondMessageView ?: return

        when (direction) {
            ArrowDirection.LEFT -> {
                val x = -messageWidth.toFloat()
                if (animated) {
                    toggleMessagesAnimated(message, secondMessage, messageCloseButton, secondMessageCloseButton, x / 3f, notifyAction)
                } else {
                    toggleMessages(message, secondMessage, messageCloseButton, secondMessageCloseButton, x / 3f)
                }
            }
            ArrowDirection.RIGHT -> {
                val x = messageWidth.toFloat()
                if (animated) {
                    // For RIGHT the second pair is active, so the argument order is swapped.
                    toggleMessagesAnimated(secondMessage, message, secondMessageCloseButton, messageCloseButton, x / 3f, notifyAction)
                } else {
                    toggleMessages(secondMessage, message, secondMessageCloseButton, messageCloseButton, x / 3f)
                }
            }
            else -> {}
        }

        // Raises the badge and a visible close button in z-order so the messages never cover them.
        badgeView.bringToFront()
        closeButton?.run {
            if (visibility == VISIBLE) {
                bringToFront()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Zero specs are UNSPECIFIED, so the container measures to its content and ignores the
        // parent's limits.
        super.onMeasure(0, 0)
    }

    /**
     * Changes only visibility, with no animation. The inactive pair is always hidden, and the
     * active one shows only while expanded.
     */
    fun setBadgeDirection(direction: ArrowDirection) {
        this.direction = direction

        if (badgeStyle == STYLE_BUBBLE) {
            when (direction) {
                ArrowDirection.LEFT -> {
                    if (expanded) {
                        messageView?.visibility = VISIBLE
                        messageCloseButton?.visibility = VISIBLE
                    } else {
                        messageView?.visibility = INVISIBLE
                        messageCloseButton?.visibility = INVISIBLE
                    }
                    secondMessageView?.visibility = INVISIBLE
                    secondMessageCloseButton?.visibility = INVISIBLE
                }
                ArrowDirection.RIGHT -> {
                    messageView?.visibility = INVISIBLE
                    messageCloseButton?.visibility = INVISIBLE
                    if (expanded) {
                        secondMessageView?.visibility = VISIBLE
                        secondMessageCloseButton?.visibility = VISIBLE
                    } else {
                        secondMessageView?.visibility = INVISIBLE
                        secondMessageCloseButton?.visibility = INVISIBLE
                    }
                }
                else -> {}
            }
        }
    }

    init {
        // Lets the translated and scaled messages draw outside the container's bounds.
        clipChildren = false
        clipToPadding = false

        // Must run before any findViewById below, which look up views in this inflated layout.
        inflate(context, LayoutIds.INFLATABLE_BADGE, this)
        badgeView = findViewById(ViewIds.BADGE_VIEW)
        setBadgeView(campaign)

        if (campaign.showCloseButton) {
            closeButton = findViewById<CloseButton>(ViewIds.CLOSE_BUTTON)
            setupCloseButton()
        } else {
            closeButton = null
        }

        if (badgeStyle == STYLE_BUBBLE) {
            messageView = findViewById<MessageView>(ViewIds.MESSAGE_VIEW).apply { visibility = INVISIBLE }
            secondMessageView = findViewById<MessageView>(ViewIds.SECOND_MESSAGE_VIEW).apply { visibility = INVISIBLE }
            setupMessages()

            if (campaign.showMessageCloseButtons) {
                // The message close buttons collapse with notifyAction false, so they close the
                // badge only when closeOnCollapse is set.
                fun CloseButton?.set() {
                    this?.run {
                        setDrawable(true)
                        setOnClickListener {
                            toggleExpanded(true, false)
                        }
                    }
                }

                messageCloseButton = findViewById<CloseButton>(ViewIds.MESSAGE_CLOSE_BUTTON).apply { visibility = INVISIBLE }
                secondMessageCloseButton = findViewById<CloseButton>(ViewIds.SECOND_MESSAGE_CLOSE_BUTTON).apply { visibility = INVISIBLE }
                messageCloseButton.set()
                secondMessageCloseButton.set()
            } else {
                messageCloseButton = null
                secondMessageCloseButton = null
            }

            // When the badge starts expanded, this shows the active pair without animation.
            if (expanded) {
                setBadgeDirection(direction)
            }
        } else {
            messageView = null
            secondMessageView = null
            messageCloseButton = null
            secondMessageCloseButton = null
            messageWidth = 0
            messageHeight = 0
        }
    }

    companion object {
        /**
         * Used by both animateIn and animateOut.
         */
        private const val ANIMATION_DURATION = 200L
        /**
         * The badgeStyle value that enables tooltip messages.
         */
        private const val STYLE_BUBBLE = 1
    }
}
