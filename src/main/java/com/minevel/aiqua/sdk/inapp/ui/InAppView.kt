/*
 * Root view for a campaign's in-app message, with two states: a collapsed badge, and an expanded
 * HTML WebView shown over an overlay with an optional close button. toggleExpanded flips the
 * expanded flag and then either fades between the states or swaps their visibility instantly;
 * which state it shows is chosen from the WebView's visibility. Everything starts hidden until the
 * page finishes loading, when the badge is shown and the WebView opens if the campaign starts
 * expanded. Clicks inside the page reach the native side through a JavaScript bridge, are handled
 * on the UI thread, and can collapse the view, track events and dismiss or permanently close the
 * campaign.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.logging.Logger
import com.minevel.aiqua.sdk.AiquaSdk
import actions.ActionListener
import actions.CustomActionListener
import actions.EventTracker
import model.Campaign
import org.json.JSONException
import res.Dimens
import res.ViewIds

class InAppView(
    context: Context,
    private val campaign: Campaign,
    private val actionListener: CustomActionListener,
    private val animateToggle: Boolean
) : RelativeLayout(context), ActionListener {

    /**
     * The badge gets this view as its listener, so its close and action calls come back to onClose
     * and onAction below.
     */
    val badge = BadgeContainer(context, campaign, this, false)
    private val overlay = View(context)
    private val webView = WebView(context)
    private val closeButton = CloseButton(context)
    private var destroyed = false
    /**
     * Starts from the campaign default; showBadge reads it after the page loads to decide whether
     * to open the WebView.
     */
    var expanded: Boolean = campaign.isExpandedByDefault()
        private set

    init {
        id = ViewIds.rootView
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        overlay.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // Taps on the overlay only collapse the view; while collapsed they are logged and ignored.
        overlay.setOnClickListener {
            if (expanded) {
                Logger.i("close (overlay clicked)")
                toggleExpanded(true)
            } else {
                Logger.i("close (overlay clicked) but collapsed")
            }
        }
        clipToPadding = false

        if (campaign.hasOverlay()) {
            overlay.setBackgroundColor(Color.BLACK)
            // An alpha of 0x80 is 128 out of 255, so the overlay is roughly half-opaque black.
            overlay.background.alpha = 0x80
        } else {
            overlay.setBackgroundColor(Color.TRANSPARENT)
        }

        webView.id = ViewIds.webView
        webView.isLongClickable = true
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        webView.setOnLongClickListener { true }
        webView.setBackgroundColor(Color.TRANSPARENT)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val margin = context.resources.getDimension(Dimens.webViewMargin).toInt()
        params.setMargins(margin, margin, margin, margin)
        params.addRule(CENTER_IN_PARENT)
        webView.layoutParams = params
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptEnabled = true

        AiquaSdk.getInstance(context).injectWebBridge(webView)
        // The interface name must match the aiqMobileSdk object that the click script injected in
        // onPageFinished calls.
        webView.addJavascriptInterface(JsBridge(), "aiqMobileSdk")

        webView.loadDataWithBaseURL("", campaign.html, "text/html", "UTF-8", "")
        webView.webChromeClient = WebChromeClient()
        // This client shows the badge once the page has finished loading.
        webView.webViewClient = InAppWebViewClient(webView, this)

        closeButton.id = ViewIds.closeButton
        closeButton.setDrawable(false)
        closeButton.setOnClickListener {
            if (expanded) {
                Logger.i("close (close button clicked)")
                toggleExpanded(true)
            } else {
                Logger.i("close (close button clicked) but collapsed")
            }
        }

        val dimensions = InAppDimensions(context)
        val size = dimensions.badgeSize.toInt()
        val closeButtonParams = LayoutParams(size, size)
        // The close button sits at the WebView's top-end corner, inset by the offset from its top
        // and end edges.
        closeButtonParams.addRule(ALIGN_TOP, webView.id)
        closeButtonParams.addRule(ALIGN_END, webView.id)
        val offset = context.resources.getDimension(Dimens.closeButtonOffset).toInt()
        closeButtonParams.setMargins(0, offset, offset, 0)
        closeButton.layoutParams = closeButtonParams

        addView(overlay)
        addView(webView)
        addView(closeButton)
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Every child starts hidden; showBadge makes the badge visible only after the HTML has
        // loaded.
        closeButton.visibility = View.GONE
        overlay.visibility = View.GONE
        webView.visibility = View.GONE
        badge.visibility = View.GONE

        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
    }

    val topMargin: Int
        get() = badge.topMargin

    fun destroy() {
        // The flag makes repeated calls no-ops; a failure in WebView.destroy is logged and not
        // rethrown.
        if (destroyed) return
        destroyed = true
        try {
            webView.destroy()
            Logger.i("destroy")
        } catch (th: Throwable) {
            Logger.e(th, "destroy failed")
        }
    }

    private fun toggleExpanded(animate: Boolean) {
        // The flag is flipped before the views change, but toggleWebView and swapViews choose
        // their branch from the WebView's visibility, not from this flag.
        expanded = !expanded
        if (animate) {
            toggleWebView()
        } else {
            swapViews()
        }
    }

    /**
     * The overlay fades over 300 ms but is set to GONE when the 250 ms WebView fade ends; the
     * close button is hidden as soon as the fade starts.
     */
    private fun fadeOutWebView() {
        webView.alpha = 1f
        val anim = webView.animate()
        anim.alpha(0f)
        anim.duration = 250
        anim.interpolator = DecelerateInterpolator(1f)
        anim.withStartAction {
            closeButton.visibility = View.GONE

            val overlayAnim = overlay.animate()
            overlayAnim.duration = 300
            overlayAnim.alpha(0f)
            overlayAnim.start()
        }
        anim.withEndAction {
            webView.visibility = View.GONE
            overlay.visibility = View.GONE
            badge.visibility = View.VISIBLE
        }
        anim.start()
    }

    private fun fadeInWebView() {
        // Visibility is set with alpha at 0 before animating, so the WebView and overlay appear
        // from transparent rather than flashing fully opaque.
        overlay.visibility = View.VISIBLE
        overlay.alpha = 0f
        webView.visibility = View.VISIBLE
        webView.alpha = 0f
        val anim = webView.animate()
        anim.alpha(1f)
        anim.duration = 250
        anim.interpolator = DecelerateInterpolator(1f)
        anim.withStartAction {
            badge.visibility = View.GONE

            val overlayAnim = overlay.animate()
            overlayAnim.duration = 250
            overlayAnim.alpha(1f)
            overlayAnim.start()

            if (campaign.hasCloseButton()) {
                closeButton.alpha = 0f
                closeButton.visibility = View.VISIBLE
                val closeButtonAnim = closeButton.animate()
                closeButtonAnim.duration = 250
                // The close button starts at alpha 0, so alphaBy(1f) brings it to fully opaque.
                closeButtonAnim.alphaBy(1f)
            }
        }
        anim.start()
    }

    private fun toggleWebView() {
        when {
            // Closing tracks "close" and starts the fade; onDismiss is called at once, while the
            // fade is still running, when the campaign dismisses on close and is not kept open.
            webView.visibility == View.VISIBLE -> {
                EventTracker.trackInAppAction(context, campaign.eventParams, "close")
                fadeOutWebView()
                if (campaign.shouldDismissOnClose() && !campaign.isKeepOpen) {
                    actionListener.onDismiss()
                }
            }
            webView.visibility == View.GONE -> {
                EventTracker.trackInAppAction(context, campaign.eventParams, "open")
                fadeInWebView()
            }
        }
    }

    private fun showBadge() {
        badge.visibility = View.VISIBLE
        // The flag is reset to false so that toggleExpanded flips it back to true while the
        // WebView is opened; animateToggle chooses between the fade and the instant swap.
        if (expanded) {
            expanded = false
            toggleExpanded(animateToggle)
        }
    }

    /**
     * The instant counterpart of toggleWebView: the same branch choice based on visibility, with
     * no animation and no open/close tracking.
     */
    private fun swapViews() {
        when {
            webView.visibility == View.VISIBLE -> {
                webView.visibility = View.GONE
                overlay.visibility = View.GONE
                badge.visibility = View.VISIBLE
            }
            webView.visibility == View.GONE -> {
                badge.visibility = View.GONE
                overlay.visibility = View.VISIBLE
                webView.visibility = View.VISIBLE
                if (campaign.hasCloseButton()) {
                    closeButton.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDismiss() {}
    override fun onClose() {
        // A close from the badge toggles the state, which opens the WebView when it is collapsed.
        toggleExpanded(true)
    }

    override fun onAction(action: String) {
        // Any badge action dismisses through the outer listener; the action string is not used
        // here.
        actionListener.onDismiss()
    }

    private class InAppWebViewClient(
        private val webView: WebView,
        private val inAppView: InAppView
    ) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Fix the viewport and forward clicks on aiq-* attributes to the native bridge
            webView.loadUrl("javascript:var meta = document.createElement('meta');" +
                    "meta.setAttribute('name', 'viewport');" +
                    "meta.setAttribute('content', 'width=device-width, " +
                    "initial-scale=0.95, maximum-scale=0.95, user-scalable=no');" +
                    "document.getElementsByTagName('head')[0].appendChild(meta);")

            // Only attributes on the clicked element itself are read, and every click's default
            // behaviour is blocked; attributes that are missing are sent as empty strings or
            // false.
            webView.loadUrl("javascript:document.addEventListener('click',function(e) {" +
                    "e.preventDefault();" +
                    "var target = e.target || e.srcElement;" +
                    "var dl = \"\";" +
                    "if (target.hasAttribute(\"aiq-deeplink\")) {dl = target.getAttribute('aiq-deeplink');}" +
                    "var close = target.hasAttribute(\"aiq-close\");" +
                    "var closePermanent = target.hasAttribute('aiq-close-kill');" +
                    "var eventName = \"\";" +
                    "if (target.hasAttribute(\"aiq-event-name\")) {eventName = target.getAttribute(\"aiq-event-name\");}" +
                    "aiqMobileSdk.sendData(dl, eventName, close, closePermanent);" +
                    "},false);")

            // Runs on every page finish, after both scripts have been queued.
            inAppView.showBadge()

            super.onPageFinished(view, url)
        }
    }

    inner class JsBridge {
        @JavascriptInterface
        fun sendData(deepLink: String, eventName: String, close: Boolean, closePermanent: Boolean) {
            // Bridge methods are called from JavaScript off the UI thread, so the work is posted
            // to this view's UI thread.
            post { handleSendData(this@InAppView, close, deepLink, eventName, closePermanent) }
        }
    }

    companion object {
        private fun handleSendData(
            inAppView: InAppView,
            close: Boolean,
            deepLink: String,
            eventName: String,
            closePermanent: Boolean) {
            // Clicks that arrive while collapsed are dropped before any tracking happens.
            if (!inAppView.expanded) {
                Logger.i("action button clicked but collapsed")
                return
            }

            try {
                // A deep link alone also collapses the view: for example, deepLink "x" with close
                // false still toggles it.
                if (close or (deepLink.isNotEmpty())) {
                    inAppView.toggleExpanded(true)
                }

                if (eventName.isNotEmpty()) {
                    EventTracker.trackEvent(inAppView.context, eventName, inAppView.campaign.eventParams)
                }
                // Dismiss happens for a deep link when the campaign dismisses on close and is not
                // kept open, or for any permanent close.
                if ((deepLink.isNotEmpty() && inAppView.campaign.shouldDismissOnClose() && !inAppView.campaign.isKeepOpen) or closePermanent) {
                    inAppView.actionListener.onDismiss()
                }
                if (closePermanent) {
                    inAppView.campaign.closePermanent = true
                    inAppView.actionListener.onPermanentClose()
                }
                // The action is recorded and dismiss is tracked for every click accepted here,
                // even when deepLink is empty; only a JSONException is caught.
                inAppView.campaign.recordAction(deepLink)
                EventTracker.trackDismiss(inAppView.context, inAppView.campaign)
            } catch (ex: JSONException) {
                Logger.w(ex, "Send custom inApp data exception")
            }
        }
    }
}
