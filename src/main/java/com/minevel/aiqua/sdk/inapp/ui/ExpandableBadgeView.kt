/*
 * Shows a campaign either as a collapsed badge or as an expanded web creative, with a dimming
 * layer between the two. The constructor loads a size-specific HTML page from the app assets. When
 * the page finishes loading, the campaign content is passed to the page's setUpCreative function.
 * The page then calls back through JsBridge, and every callback is posted to the UI thread. The
 * expanded flag is flipped in toggleExpanded, but the web view's visibility decides whether a
 * collapse or an expand runs. Badge taps come back through this class's own ActionListener
 * methods. destroy releases the web view.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.SdkUtils
import actions.ActionListener
import actions.EventTracker
import model.Campaign
import org.json.JSONException
import app.logging.Logger

@SuppressLint("ViewConstructor")
internal class ExpandableBadgeView(
    context: Context,
    private val campaign: Campaign,
    private val actionListener: ActionListener,
    private val autoCollapse: Boolean
) : RelativeLayout(context), ActionListener {
    /**
     * Sits between the badge and the web view; it is shown and hidden together with the web view.
     */
    private val dimView: View = View(context)

    private val webView: WebView = WebView(context)

    /**
     * Passes this view as the badge's listener, so a badge tap arrives at onExpand.
     */
    val badge = BadgeContainer(context, campaign, this, false)

    /**
     * Starts from the campaign default, but showBadge resets it so that the first toggle reaches
     * the default state.
     */
    var expanded: Boolean = campaign.isExpandedByDefault()
        private set

    /**
     * Makes destroy idempotent, so webView.destroy is called at most once.
     */
    private var destroyed = false

    init {
        if (campaign.hasOverlay()) {
            dimView.setBackgroundColor(Color.BLACK)
            // 128 of 255 gives a roughly half-transparent black overlay.
            dimView.background.alpha = 128
        } else {
            dimView.setBackgroundColor(Color.TRANSPARENT)
        }

        val isPreview = campaign.isPreview

        webView.settings.javaScriptEnabled = true
        // Exposes JsBridge to page scripts under the name "Android"; only its @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(JsBridge(),"Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Base64 with NO_WRAP turns the JSON into a single line without quotes, so it can
                // sit inside the quoted JavaScript string literal. When the content is null,
                // setUpCreative is never called.
                campaign.content()?.let {
                    val contentJson = it.toJsonObject().toString()
                    val contentDataByte = contentJson.toByteArray(Charsets.UTF_8)

                    val contentBase64 = android.util.Base64.encodeToString(
                        contentDataByte,
                        android.util.Base64.NO_WRAP
                    )
                    view?.loadUrl("javascript:setUpCreative(\"$contentBase64\", $isPreview, \"android\");")
                }
            }
        }

        webView.webChromeClient = ConsoleLogClient()

        // A null or unknown size falls back to medium; for example "xl" loads layout_medium.html.
        val layout = when (campaign.content()?.creative()?.size()) {
            "small" -> "layout_small"
            "medium" -> "layout_medium"
            "large" -> "layout_large"
            else -> "layout_medium" // default to medium
        }
        webView.loadUrl("file:///android_asset/$layout.html")
        webView.setBackgroundColor(Color.TRANSPARENT)

        // addView()
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The order of addView sets the z-order: badge at the bottom, dim layer in the middle, web
        // view on top.
        addView(dimView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // init view visibility
        badge.visibility = View.GONE
        dimView.visibility = View.GONE
        // Everything stays hidden until the page calls onPageLoaded.
        webView.visibility = View.GONE

        // disable zooming
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
    }

    inner class JsBridge {
        @JavascriptInterface
        fun onPageLoaded() {
            // JavaScript interface methods run off the UI thread, so each one posts its view work
            // back to the UI thread.
            post {
                showBadge()
            }
        }

        @JavascriptInterface
        fun onClose() {
            post {
                if (expanded) {
                    Logger.log("onClose")
                    // Toggling from the expanded state collapses the view, with animation.
                    toggleExpanded(true)
                } else {
                    Logger.log("onClose but collapsed")
                }
            }
        }

        @JavascriptInterface
        fun onActionButtonClicked(index: Int) {
            post {
                if (expanded) {
                    // The index is the zero-based position in the action list; trackAction below
                    // reports it as index + 1.
                    val actions = campaign.content()?.creative()?.actionList()?.items()
                    if (actions != null) {
                        Logger.log("action button clicked: %s", actions[index])
                        val eventName = actions[index].eventName()
                        val label = actions[index].label()
                        // An empty event name skips click recording and event sending, and the
                        // view simply collapses.
                        if (eventName.isNotEmpty()) {
                            // If payload conversion fails, a warning is logged and the event is
                            // sent with null data.
                            val eventData: Bundle? = campaign.content()?.payload()?.let {
                                try {
                                    return@let SdkUtils.toBundle(it)
                                } catch (e: JSONException) {
                                    Logger.logWarning(e, "Failed to convert qgPayload to bundle")
                                }
                                null
                            }

                            SdkUtils.recordClick(context, campaign.notificationId)
                            EventTracker.trackAction(
                                context,
                                campaign.notificationId,
                                index + 1,
                                label
                            )
                            SdkUtils.sendEvent(context, eventName, eventData)

                            // When the campaign dismisses on action but not on close, the listener
                            // is told and the collapse is skipped. Otherwise the collapse runs,
                            // and animateToggle itself notifies the listener when dismiss-on-close
                            // is set.
                            if (campaign.shouldDismissOnAction() && !campaign.shouldDismissOnClose()) {
                                actionListener.onLinkAction()

                                return@post
                            }
                        }
                        toggleExpanded(true)
                    } else {
                        Logger.log("action button clicked but no actions")
                    }
                } else {
                    Logger.log("action button clicked but collapsed")
                }
            }
        }
    }

    val topMargin: Int
        get() = badge.topMargin

    override fun onExpand() {
        toggleExpanded(true)
    }

    /**
     * Dismiss requests from the badge are ignored here.
     */
    override fun onDismiss() {
    }

    override fun onLinkAction(url: String?) {
        actionListener.onLinkAction(url)
    }

    /**
     * The flag flips first. animateToggle and swapViews then pick their direction from the web
     * view's visibility, not from this flag.
     */
    private fun toggleExpanded(animate: Boolean) {
        expanded = !expanded
        if (animate) {
            animateToggle()
        } else {
            // just show or hide
            swapViews()
        }
    }

    /**
     * If the view is expanded by default, the flag is cleared so the toggle flips it back to true
     * and expands. autoCollapse chooses between an animated expand and an instant swap.
     */
    private fun showBadge() { // prepare badge, both hidden webview and collapsed badge must have badge ready
        badge.visibility = View.VISIBLE

        if (expanded) {
            expanded = false
            toggleExpanded(autoCollapse)
        }
    }

    private fun fadeOutDim() {
        dimView.animate().apply {
            duration = 300
            alpha(0f)
            start()
        }
    }

    /**
     * The resting collapsed state, applied at the end of the web view fade-out.
     */
    private fun onCollapsed() {
        badge.visibility = View.VISIBLE
        dimView.visibility = View.GONE
        webView.visibility = View.GONE
    }

    private fun fadeInDim() {
        dimView.animate().apply {
            duration = 250
            alpha(1f)
            start()
        }
    }

    /**
     * The dim layer's alpha is not reset here, so it fades out from whatever value it currently
     * has.
     */
    private fun animateCollapse() {
        // first set initial visibility & alpha
        badge.visibility = View.GONE
        dimView.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        webView.alpha = 1f
        // then collapse
        webView.animate().apply {
            alpha(0f)
            duration = 250
            interpolator = AccelerateInterpolator(1f)
            withStartAction { fadeOutDim() }
            withEndAction { onCollapsed() }
            start()
        }
    }

    /**
     * Both layers start fully transparent, so the web view and the dim layer fade in from nothing.
     */
    private fun animateExpand() {
        // first set initial visibility & alpha
        badge.visibility = View.GONE
        dimView.visibility = View.VISIBLE
        dimView.alpha = 0f
        webView.visibility = View.VISIBLE
        webView.alpha = 0f

        // then expand
        webView.animate().apply {
            withStartAction { fadeInDim() }
            alpha(1f)
            duration = 250
            interpolator = DecelerateInterpolator(1f)
            start()
        }
    }

    private fun animateToggle() {
        // A web view that is INVISIBLE matches neither branch, so nothing animates and no toggle
        // is tracked.
        if (webView.visibility == VISIBLE) { // collapsing
            EventTracker.trackToggle(context, campaign.notificationId, "close")
            animateCollapse()
            // The listener is notified at once, while the collapse animation is still running.
            if (campaign.shouldDismissOnClose()) {
                actionListener.onLinkAction()
            }
        } else if (webView.visibility == GONE) { // expanding
            EventTracker.trackToggle(context, campaign.notificationId, "open")
            animateExpand()
        }
    }

    /**
     * Instant version of the toggle: it changes visibility only and records no toggle events.
     */
    private fun swapViews() {
        if (webView.visibility == VISIBLE) { // collapsing
            badge.visibility = View.VISIBLE
            dimView.visibility = View.GONE
            webView.visibility = View.GONE
        } else if (webView.visibility == GONE) { // expanding
            badge.visibility = View.GONE
            dimView.visibility = View.VISIBLE
            webView.visibility = View.VISIBLE
        }
    }

    fun destroy() {
        if (!destroyed) {
            destroyed = true

            try {
                webView.destroy()
                Logger.log("destroy")
            } catch (t: Throwable) {
                Logger.logError(t, "destroy failed")
            }
        }
    }

    /**
     * Forwards the page's console output to Logger.
     */
    class ConsoleLogClient : WebChromeClient() {
        override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            Logger.log("[Console] %s: %d, %s", message, lineNumber, sourceID)
        }
    }
}
