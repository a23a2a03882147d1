package com.minevel.aiqua.sdk.inapp.ui

import android.widget.RelativeLayout
import actions.EventTracker

/**
 * Binding of tooltip message with top margin and click handler
 * @property message The message text
 * @property marginTop Vertical margin of the message view
 * @property view [BadgeContainerView] instance that holds the binder instance
 */
internal class MessageBinder constructor(private val message: String, private val marginTop: Int, private val view: BadgeContainerView) :
    (MessageView) -> Unit {

    /**
     * Set message text, content description and top margin and set click listener
     */
    fun bindMessage(messageView: MessageView) {
        messageView.text = message
        messageView.contentDescription = message
        // The existing params are changed in place; a parent other than RelativeLayout makes this
        // cast throw.
        val layoutParams = messageView.layoutParams as RelativeLayout.LayoutParams
        layoutParams.setMargins(0, marginTop, 0, 0)
        // Both message views share this binder's click handling.
        messageView.setOnClickListener { onMessageClicked() }
    }

    /**
     * Delegate to [bindMessage]
     */
    override operator fun invoke(messageView: MessageView) {
        bindMessage(messageView)
    }

    /**
     * Called when clicking the message (tooltip)
     */
    private fun onMessageClicked() {
        EventTracker.trackMessageClick(view.context, view.campaign)
        // Toggles the message. A collapse closes the badge here only when a click action exists
        // and closeOnMessageClick is set; otherwise closeOnCollapse decides.
        view.toggleExpanded(true, view.campaign.clickAction.isNotEmpty() && view.campaign.closeOnMessageClick)
    }
}
