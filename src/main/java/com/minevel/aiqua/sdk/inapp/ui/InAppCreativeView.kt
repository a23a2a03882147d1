/*
 * Hosts a campaign's Creative Studio web creative inside a FrameLayout. One CreativeStudioWebView
 * is shared across instances through a static weak reference. Init creates a new web view, reuses
 * the cached one if it already holds the same notification and config, or destroys it and creates
 * a replacement. It then rebinds the web view to the current context, sets up an optional overlay
 * with back-key handling, and adds the views. Lifecycle and custom-view events arrive through
 * customViewClient. While attached on API 30 and above, window insets shrink the web view above
 * the soft keyboard.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import actions.ActionListener
import model.Campaign
import app.logging.Logger
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * actionListener is optional; every call to it goes through a safe call.
 */
internal class InAppCreativeView(context: Context,
                                 private val creativeStudioHost: String,
                                 private val inAppContent: Campaign,
                                 private val actionListener: ActionListener?
) : FrameLayout(context) {

    /** callback for CreativeStudioWebView extender. */
    private val customViewClient = object : CreativeStudioWebView.Callback() {

        // Any destroyed view is detached from its parent. Only the currently cached view clears
        // the cache and reports stopType to the listener; stale views are just removed.
        override fun onDestroyed(view: CreativeStudioWebView, stopType: String?) {
            Logger.log("onExit: %s", view)

            (view.parent as? ViewGroup)?.removeView(view)
            if (view != cachedWebView?.get())
                return
            cachedWebView = null
            actionListener?.onLinkAction(stopType)
        }

        // Reveals the overlay and the web view that init hid after a fresh load. When there is an
        // overlay, focus is requested so the key listener receives Back.
        override fun onStarted(view: CreativeStudioWebView) {
            Logger.log("onStart: %s", view)
            overlayView?.let {
                if (it.visibility != View.VISIBLE) {
                    it.visibility = View.VISIBLE
                }
            }
            cachedWebView?.get()?.let {
                if (it.visibility != View.VISIBLE) {
                    it.visibility = View.VISIBLE
                }
                if (inAppContent.hasOverlay()) {
                    it.requestFocus()
                }
            }
            actionListener?.onDismiss()
        }

        override fun onShowCustomView(view: CreativeStudioWebView,
                                       customView: View?,
                                       callback: WebChromeClient.CustomViewCallback?
        ) {
            // Custom-view events from a web view that is no longer cached are ignored.
            if (view != cachedWebView?.get()) { return }
            Logger.log("show custom view: %s", customView)
            (customView?.parent as? ViewGroup)?.removeView(customView)
            // The custom view is added as the last child, so it draws above the web view and the
            // overlay.
            addView(customView)
            this@InAppCreativeView.customView = customView
            this@InAppCreativeView.customViewCallback = callback
        }

        override fun onHideCustomView(view: CreativeStudioWebView) {
            if (view != cachedWebView?.get()) { return }
            Logger.log("hide custom view: %s", customView)
            (customView?.parent as? ViewGroup)?.removeView(customView)
            customView = null
            customViewCallback = null
        }
    }

    /** callbacks for overlay. */
    private fun onOverlayClick(view: View) {
        // no-op
    }

    /**
     * Only the key-down of Back is consumed; it destroys the web view. Back key-up and every other
     * key return false and pass through.
     */
    private fun onOverlayKey(webView: CreativeStudioWebView, view: View?, keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_DOWN)) {
            Logger.log("back pressed: %d, %s", keyCode, event)
            webView.destroy()
            return true
        }
        return false
    }

    /** Overlay */
    private var overlayView: View? = null
    /**
     * Both are set by onShowCustomView and cleared on hide or on detach.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /** Initiation Process */

    init {
        // Without a creative config nothing is added, and this layout stays empty.
        val creativeConfig = inAppContent.creativeConfig()
        if (creativeConfig == null) {
            Logger.log("init but no creative studio: %s, %s, %s", creativeStudioHost, inAppContent, actionListener)
        } else {
            val existingWebView = cachedWebView?.get()

            val webView = if (existingWebView == null) {
                Logger.log("init (new): %s, %s, %s, %s", creativeStudioHost, inAppContent, actionListener, context)
                // The wrapper starts on the application context; its base is switched to the
                // current context below and can be switched again by a later instance.
                CreativeStudioWebView(MutableContextWrapper(context.applicationContext)).also {
                    cachedWebView = WeakReference(it)
                }
            } else {
                (existingWebView.parent as? ViewGroup)?.removeView(existingWebView)

                // Reuse only when the view already holds this notification and config; otherwise
                // it is destroyed and replaced.
                existingWebView.takeIf {
                    it.isLoaded(inAppContent.notificationId, creativeConfig)
                }?.also {
                    Logger.log("init (reuse): %s, %s, %s, %s", creativeStudioHost, inAppContent, actionListener, context)
                } ?: run {
                    Logger.log("init (remove and new): %s, %s, %s, %s", creativeStudioHost, inAppContent, actionListener, context)
                    existingWebView.destroy()
                    CreativeStudioWebView(MutableContextWrapper(context.applicationContext)).also {
                        cachedWebView = WeakReference(it)
                    }
                }
            }

            webView.apply {
                isFocusable = true
                isFocusableInTouchMode = true

                // Routes web view events to this instance and points the shared view's context at
                // this layout's context.
                callback = customViewClient
                (this.context as? MutableContextWrapper)?.setBaseContext(context)

                if (inAppContent.hasOverlay()) {
                    hasOverlay = true

                    // 50% black overlay.
                    val bgColorCode = Color.argb(128, 0, 0, 0)
                    overlayView = View(context).apply {
                        setBackgroundColor(bgColorCode)
                        // Setting a click listener makes the overlay clickable, so taps on it are
                        // consumed instead of reaching views behind it.
                        setOnClickListener { onOverlayClick(it) }
                    }
                    setOnKeyListener { view: View?, keyCode: Int, event: KeyEvent ->
                        onOverlayKey(this, view, keyCode, event)
                    }

                    this@InAppCreativeView.addView(overlayView)
                } else {
                    hasOverlay = false

                    (overlayView?.parent as? ViewGroup)?.removeView(overlayView)
                    overlayView = null

                    // Clearing focus and the key listener stops a reused view from still
                    // intercepting Back from an earlier overlay campaign.
                    clearFocus()
                    setOnKeyListener(null)
                }

                // Added after the overlay, so the web view draws above it.
                this@InAppCreativeView.addView(this)
            }

            // When load returns true, both views stay hidden until onStarted shows them. Otherwise
            // the overlay copies the web view's current visibility.
            if (webView.load(inAppContent.notificationId, creativeConfig, creativeStudioHost)) {
                overlayView?.visibility = View.INVISIBLE
                webView.visibility = View.INVISIBLE
            } else {
                if (inAppContent.hasOverlay()) {
                    overlayView?.visibility = webView.visibility
                    if (webView.visibility == View.VISIBLE)
                        webView.requestFocus()
                }
            }
        }
    }

    /** Layout */

    @RequiresApi(Build.VERSION_CODES.R)
    private fun onApplyInsets(view: View, insets: WindowInsets): WindowInsets {
        // With no cached view, the insets are only passed on.
        cachedWebView?.get()?.let { webView ->
            if (!insets.isVisible(WindowInsets.Type.ime())) {
                Logger.log("ime invisible")
                // With the keyboard hidden, the full height is restored.
                webView.layoutParams = webView.layoutParams.apply {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            } else {
                val imeInsets = insets.getInsets(WindowInsets.Type.ime())
                // Example: root 2400, status bar 100, navigation bar 150 gives a parent of 2150.
                // With a keyboard of 900, the web view height becomes 1250. If the keyboard is
                // 2150 or more, the height is left unchanged.
                val imeHeight = abs(imeInsets.bottom - imeInsets.top)

                val statusHeight = run {
                    val visible = insets.isVisible(WindowInsets.Type.statusBars())
                    if (!visible) { return@run 0 }

                    val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                    abs(statusBarInsets.bottom - statusBarInsets.top)
                }
                val naviHeight = run {
                    val visible = insets.isVisible(WindowInsets.Type.navigationBars())
                    if (!visible) { return@run 0 }

                    val naviInsets = insets.getInsets(WindowInsets.Type.navigationBars())
                    abs(naviInsets.bottom - naviInsets.top)
                }

                val parentHeight = rootView.measuredHeight - statusHeight - naviHeight
                if (parentHeight > imeHeight) {
                    Logger.log("ime visible: %d, %d, %d, %d", parentHeight, statusHeight, naviHeight, imeHeight)
                    webView.layoutParams = webView.layoutParams.apply {
                        height = parentHeight - imeHeight
                    }
                } else {
                    Logger.log("ime visible (not enough space): %d, %d, %d, %d", parentHeight, statusHeight, naviHeight, imeHeight)
                }
            }
        }

        // Setting the listener replaces the root's own inset handling, so the insets are handed
        // back to the root view.
        return rootView?.onApplyWindowInsets(insets) ?: insets
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // WindowInsets.isVisible and WindowInsets.Type need API 30, so older versions skip
        // keyboard resizing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return
        rootView?.setOnApplyWindowInsetsListener(::onApplyInsets)
    }

    /**
     * The listener is removed so the root view no longer calls back into a detached instance.
     */
    override fun onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootView?.setOnApplyWindowInsetsListener(null)
        }
        super.onDetachedFromWindow()

        // A custom view that is still attached is removed, and the web chrome callback is told it
        // was hidden.
        customView?.let {
            (it.parent as? ViewGroup)?.let {
                Logger.log("detached and remove custom view")
                it.removeView(customView)
                customViewCallback?.onCustomViewHidden()
            }
        }
        customView = null
        customViewCallback = null
    }

    companion object {
        /**
         * Shared by all instances. The weak reference lets the web view be collected once no
         * layout holds it.
         */
        @SuppressLint("StaticFieldLeak")
        private var cachedWebView: WeakReference<CreativeStudioWebView>? = null
    }
}
