/*
 * Hosts a campaign offer in a WebView and switches it between a small badge and a full-screen,
 * dimmed view. The badge is anchored to a corner or to a custom point. updateVisibility performs
 * each switch and restarts the end-time countdown. Taps on the badge, filter, close button and
 * page decide the next state, and hide or dismiss stop the countdown. Position changes arrive
 * through applyBadgeConfig.
 */
package cymenia.badge

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import app.logging.ThreadUtils.ThreadExecutor
import app.util.dpToPx
import cymenia.BadgeConfig
import cymenia.WidgetPosition
import cymenia.campaign.CampaignInteractionEvent.EventType
import cymenia.campaign.CymeNiaCampaign

/**
 * The campaign's offer on screen: its buildHtml() in a WebView, either collapsed to a small badge
 * or expanded over a dimming filter with a close button. It reports to [callback] when shown,
 * tapped, clicked, and when the offer's end time passes.
 */
internal class BadgeView(
    context: Context,
    private val campaign: CymeNiaCampaign,
    private val callback: BadgeCallback,
) : FrameLayout(context) {

    interface BadgeCallback {
        fun onBadgeShown()
        fun onOfferTapped(activityContext: Context)
        fun onInteraction(interactionEventName: String)
        fun onTimeOut()
    }

    private val webView = WebView(context)
    private val closeButton = Button(context)
    private var isCollapsed = true
    private var position: WidgetPosition = WidgetPosition.LeftBottomPosition
    /**
     * Runs when the offer's end time arrives: the view hides itself, cancelling any pending run,
     * and then tells the callback.
     */
    private val timeOut = Runnable {
        hide()
        callback.onTimeOut()
    }

    init {
        // Hidden until the first updateVisibility.
        visibility = GONE
        addView(webView)
        closeButton.text = "×"
        closeButton.contentDescription = "close"
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // Closing reports CLICK_CLOSE and collapses back to the badge without a fade.
        closeButton.setOnClickListener {
            callback.onInteraction(EventType.CLICK_CLOSE.label)
            updateVisibility(isCollapsed = true, isAnimated = false)
        }
        // Collapsed, a tap anywhere is on the badge; expanded, a tap outside the offer is on the filter.
        setOnClickListener {
            if (isCollapsed) {
                tapBadge()
            } else {
                callback.onInteraction(EventType.CLICK_FILTER.label)
                updateVisibility(isCollapsed = true, isAnimated = false)
            }
        }
        // Returning false leaves the touch to the WebView, so the page still scrolls and follows
        // links. Only the release is acted on: collapsed it taps the badge, expanded it reports an
        // offer tap.
        webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (isCollapsed) tapBadge() else callback.onOfferTapped(context)
            }
            false
        }
    }

    private fun tapBadge() {
        // Reports the badge click and the offer tap, then expands with a fade.
        callback.onInteraction(EventType.CLICK_BADGE.label)
        callback.onOfferTapped(context)
        updateVisibility(isCollapsed = false, isAnimated = true)
    }

    private fun badgeLayout() = LayoutParams(dpToPx(BADGE_WIDTH_DP), dpToPx(BADGE_HEIGHT_DP)).apply {
        val custom = position as? WidgetPosition.CustomPosition
        // The default position anchors the badge bottom-start with no margins. A custom one
        // measures x and y from the top-start corner, truncated to whole pixels. Example: x 20.7
        // gives leftMargin 20.
        gravity = if (custom == null) Gravity.BOTTOM or Gravity.START else Gravity.TOP or Gravity.START
        leftMargin = custom?.x?.toInt() ?: 0
        topMargin = custom?.y?.toInt() ?: 0
    }

    /**
     * Shows the campaign's page for its current state, and counts down to the offer's end time.
     */
    fun updateVisibility(isCollapsed: Boolean, isAnimated: Boolean) {
        this.isCollapsed = isCollapsed
        // The page is rebuilt from the campaign on every switch.
        webView.loadDataWithBaseURL(null, campaign.buildHtml(), "text/html", "UTF-8", null)
        // Expanded, the view fills its parent and the page keeps its own height, centred over the
        // filter colour.
        layoutParams = if (isCollapsed) badgeLayout() else LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        webView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            if (isCollapsed) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        closeButton.visibility = if (isCollapsed) GONE else VISIBLE
        setBackgroundColor(if (isCollapsed) Color.TRANSPARENT else FILTER_COLOR)
        visibility = VISIBLE
        if (isAnimated) {
            alpha = 0f
            animate().alpha(1f)
        }
        // onBadgeShown fires on every call, including a collapse.
        callback.onBadgeShown()
        // Cancelling first keeps at most one countdown pending. An end time of 0 or less sets
        // none, and an end time already past gives a delay of 0. Example: endTime now + 5000 ms
        // posts a 5000 ms delay.
        ThreadExecutor.cancel(timeOut)
        val endTime = campaign.offerEndTime
        if (endTime > 0) {
            ThreadExecutor.postDelayed(maxOf(0L, endTime - System.currentTimeMillis()), timeOut)
        }
    }

    fun applyBadgeConfig(badgeConfig: BadgeConfig) {
        position = badgeConfig.position
        // The position is always stored. The layout changes at once only for a visible collapsed
        // badge; otherwise it changes at the next updateVisibility.
        if (isCollapsed && visibility == VISIBLE) layoutParams = badgeLayout()
    }

    fun hide() {
        // Cancelling stops the countdown of a badge being hidden.
        ThreadExecutor.cancel(timeOut)
        visibility = GONE
    }

    /** Hides the badge and takes it off the screen. */
    fun dismiss() {
        hide()
        (parent as? android.view.ViewGroup)?.removeView(this)
    }

    private companion object {
        const val BADGE_WIDTH_DP = 160
        const val BADGE_HEIGHT_DP = 64
        const val FILTER_COLOR = 0x99000000.toInt()
    }
}
