/*
 * Hosts an interactive creative in a transparent WebView. load() fills an HTML template with a
 * script URL built from the host, the interaction id and the URL-encoded config, and arms a
 * 10-second start timeout. The page calls back through the JsBridge registered as "Android".
 * Events carrying the loaded interactionId go to handlers, which post their work to
 * ThreadUtils.ThreadExecutor, record lead-gen and click events, and notify the Callback. Window
 * size and visible element boxes reported by the page are kept and used to decide which touches
 * this view takes. destroy() cancels pending runnables and schedules a single onDestroyed report
 * before the real WebView teardown.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebView
import android.webkit.WebViewClient

import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.SdkUtils

import webview.ApiConfig

import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import creative.CreativeConfig

import org.json.JSONObject

import app.logging.Logger
import app.logging.ThreadUtils

class CreativeStudioWebView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : WebView(context, attrs, defStyle) {

    companion object {
        /**
         * load() replaces <host>, <interactionId> and <version>. The inline script forwards each
         * interaction event to the bridge as a JSON string, and turns bounding-box events into
         * onElementLayoutChanged calls. The returned Promise resolves as soon as the bridge call
         * returns, without waiting for native handling.
         */
        private val htmlTemplate = "<!--CreativeStudio-->\n<!DOCTYPE html>\n<html>\n<head>\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1 maximum-scale=1 user-scalable=no\">\n</head>\n<body>\n    <script>\n        window.onGiosgInteractionEvent = (event) => {\n            return new Promise((resolve, reject) => {\n                Android.onGiosgInteractionEvent(JSON.stringify(event));\n                resolve();\n            });\n        };\n        Android.setVisibleElementsBoundingBox = function(event) {\n            console.log(\"setVisibleElementsBoundingBox\", JSON.stringify(event));\n            Android.onElementLayoutChanged(\n                event.id, event.isVisible, event.x, event.y, event.width, event.height\n            );\n        }\n    </script>\n    <script src=\"<host>/id/<interactionId>/live.js?aiq_v=<version>\"></script>\n</body>\n</html>"

        /**
         * Entries are lowercase because handleClickEvent lowercases the action type before
         * matching, so "OpenTab" matches "opentab".
         */
        private val urlActionTypes = arrayOf(
            "opentab",
            "redirect",
            "get",
            "post"
        )
    }

    /**
     * onViewChanged, onReady, onStarted and onDestroyed are reached through tasks posted to
     * ThreadUtils.ThreadExecutor. onShowCustomView and onHideCustomView are called directly from
     * the WebChromeClient.
     */
    open class Callback {
        open fun onViewChanged(webView: CreativeStudioWebView) {
        }

        open fun onReady(webView: CreativeStudioWebView) {
        }
        open fun onStarted(webView: CreativeStudioWebView) {
            throw NullPointerException()
        }
        open fun onDestroyed(webView: CreativeStudioWebView, stopType: String?) {
            throw NullPointerException()
        }
        open fun onShowCustomView(webView: CreativeStudioWebView, view: View?, callback: CustomViewCallback?) {
            throw NullPointerException()
        }
        open fun onHideCustomView(webView: CreativeStudioWebView) {
            throw NullPointerException()
        }
    }

    var callback: Callback? = null

    /**
     * Guards destroy() so dispatchDestroy is posted at most once. Nothing resets it, so a second
     * destroy() only cancels runnables.
     */
    private var destroyed = false

    /**
     * Together with creativeStudio, this identifies the current load for isLoaded() and for the
     * notificationId attribute added by logEvent().
     */
    private var notificationId = 0L

    /**
     * Host of the last accepted load, used to tell same-host navigation from external links. While
     * it is null, any URL that has a host counts as external.
     */
    private var hostUri: Uri? = null

    /**
     * Bridge events are accepted only when their interactionId equals this config's interactionId.
     * Before any load this is null, and since optString returns "" rather than null, every event
     * is ignored.
     */
    private var creativeStudio: CreativeConfig? = null

    private var giosgJsUrl: String? = null

    /**
     * Set by dispatchReady. onSizeChanged re-requests the page size only once this is true.
     */
    private var ready = false

    /**
     * When true, every touch goes to the WebView and the element hit test is skipped.
     */
    var hasOverlay = false

    /**
     * Page innerWidth reported through onWindowSize, in page units. onDraw and isTouchOnElement
     * divide element coordinates by it. It stays 0 until the first report.
     */
    private var windowWidth = 0

    private var windowHeight = 0

    /**
     * Visible element rectangles keyed by element id, in page units. They are changed only from
     * tasks posted by JsBridge.
     */
    private val elementBounds = mutableMapOf<String, RectF>()

    // Outline paint for element bounds; nothing is drawn while it is null
    private val overlayPaint: Paint? = null

    /**
     * Remembers whether the current gesture began on an element, so the remaining events of that
     * gesture follow the same decision.
     */
    private var consumingTouch = false

    /**
     * Passed to onDestroyed. load() clears it, and onStartTimeout sets "giosg_timed_out" before
     * destroying, so an exit event reports null.
     */
    private var finishReason: String? = null

    init {
        Logger.log("init")

        setBackgroundColor(Color.TRANSPARENT)

        // Clears the resource cache, including disk entries, before any page is loaded in this
        // view.
        clearCache(true)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false

        // Exposed to page script as window.Android. The template both calls its methods and
        // attaches setVisibleElementsBoundingBox to that same object.
        addJavascriptInterface(JsBridge(), "Android")

        ApiConfig.attach(this)

        webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Logger.log("onPageStarted: %s", url)

                view?.run { ApiConfig.attachView(this) }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Logger.log("onPageFinished: %s", url)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                // Every branch returns true, so the WebView itself never navigates. Same-host and
                // null URLs are only logged, and other hosts are handed to an external activity.
                if (url != null) {
                    val uri = Uri.parse(url)

                    // A relative or opaque URL yields a null host and falls through to the ignore
                    // branch.
                    val host = try {
                        Uri.parse(url).host
                    } catch (ex: Throwable) {
                        Logger.logError(ex, "parse url failed: %s", url)
                        null
                    }

                    // Links to other hosts are opened outside the web view
                    if (host != null && host != hostUri?.host) {

                        // Reads the recommendation parameters from the original URI, before
                        // buildCleanUri strips them.
                        logRecommendationClick(uri)

                        val redirectUri = buildCleanUri(uri)
                        Logger.log("shouldOverrideUrlLoading (redirect): %s (%s)", redirectUri, uri)

                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is
                            // not an Activity, such as the application context set in
                            // onDetachedFromWindow.
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                data = redirectUri
                            }

                            // A failure here, for example no app able to handle the URI, is logged
                            // and the link is still reported as handled.
                            context.startActivity(intent)
                        } catch (ex: Throwable) {
                            Logger.logError(ex, "redirect failed")
                        }

                        return true
                    }

                    Logger.log("shouldOverrideUrlLoading (ignore): %s", url)
                } else {
                    Logger.log("shouldOverrideUrlLoading (ignore)")
                }

                return true
            }
        }

        webChromeClient = object : WebChromeClient() {

            override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            }

            // Fullscreen content such as video is passed to the Callback together with the
            // callback used to leave fullscreen.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                this@CreativeStudioWebView.callback?.onShowCustomView(this@CreativeStudioWebView, view, callback)
            }

            override fun onHideCustomView() {
                this@CreativeStudioWebView.callback?.onHideCustomView(this@CreativeStudioWebView)
            }
        }
    }

    private inner class JsBridge {

        @JavascriptInterface
        fun onGiosgInteractionEvent(eventString: String) {
            try {

                val event = JSONObject(eventString)

                if (event.optString("interactionId") != creativeStudio?.interactionId) {
                    Logger.log("giosg event but invalid id: %s, %s", event.optString("interactionId"), creativeStudio)
                    return
                }

                // Maps event type to handler. Unknown types are only logged.
                when (event.optString("type")) {
                    "interactiondesigner:changeview" -> handleChangeView(event)
                    "interactiondesigner:click" -> handleClick(event)
                    "interactiondesigner:formdata" -> handleFormData(event)
                    "interactiondesigner:ready" -> handleReady(event)
                    "interactiondesigner:start" -> handleStart(event)
                    "interactiondesigner:exit" -> onExit(event)

                    else -> Logger.log("giosg event: %s", eventString)
                }

            } catch (ex: Throwable) {
                // Malformed JSON and any exception thrown by a handler end up here and are logged,
                // so no exception is thrown back to the JavaScript caller.
                Logger.logError(ex, "handle giosg event failed: %s", eventString)
            }

        }

        @JavascriptInterface
        fun onWindowSize(width: Int, height: Int) {
            // Reached from the script that notifyWindowSize evaluates.
            ThreadUtils.ThreadExecutor.post { dispatchWindowSize(width, height, this@CreativeStudioWebView) }
        }

        @JavascriptInterface
        fun onElementLayoutChanged(id: String, isVisible: Boolean, x: Float, y: Float, width: Int, height: Int) {
            ThreadUtils.ThreadExecutor.post { dispatchElementLayout(isVisible, id, x, y, width, height, this@CreativeStudioWebView) }
        }

        private fun dispatchWindowSize(width: Int, height: Int, webView: CreativeStudioWebView) {
            Logger.log("window size: %dx%d", width, height)
            webView.windowWidth = width
            webView.windowHeight = height
        }

        /**
         * A visible element becomes a rectangle from its origin and size: x=10, y=20, width=100,
         * height=50 gives RectF(10, 20, 110, 70). A hidden element's id is removed, and the view
         * is redrawn only when an outline paint exists.
         */
        private fun dispatchElementLayout(isVisible: Boolean, id: String, x: Float, y: Float, width: Int, height: Int, webView: CreativeStudioWebView) {

            if (isVisible) {
                Logger.log("element (add): %s, (%f, %f), %dx%d", id, x, y, width, height)
                webView.elementBounds[id] = RectF(x, y, x + width, y + height)
            } else {
                Logger.log("element (remove): %s, (%f, %f), %dx%d", id, x, y, width, height)
                webView.elementBounds.remove(id)
            }

            if (webView.overlayPaint != null) {
                webView.invalidate()
            }
        }
    }

    /**
     * Cancelling before posting collapses repeated requests into one pending size query.
     */
    private fun requestWindowSize() {
        ThreadUtils.ThreadExecutor.apply {
            cancel(windowSizeRunnable)
            post(windowSizeRunnable)
        }
    }

    private fun notifyWindowSize() {
        // Asks the page for its inner size, which comes back asynchronously through
        // JsBridge.onWindowSize.
        evaluateJavascript("javascript:Android.onWindowSize(window.innerWidth, window.innerHeight);", null)
    }

    private val windowSizeRunnable = Runnable {
        notifyWindowSize()
    }

    /**
     * A new view can change the page layout, so the size is requested again before the Callback is
     * notified.
     */
    private fun handleChangeView(event: JSONObject) {
        Logger.log("giosg change view: %s", event)
        requestWindowSize()
        callback?.run {
            ThreadUtils.ThreadExecutor.post { dispatchViewChanged() }
        }
    }

    private fun handleFormData(event: JSONObject) {
        Logger.log("giosg form: %s", event)

        val now = Calendar.getInstance().time

        AiquaSdk.getInstance(context).apply {

            // Both branches produce the same ISO 8601 form ending in an offset with a colon. On
            // older releases a "Z" offset of +0530 becomes +05:30 after the two substrings are
            // joined.
            val dateTimeString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(now)
            } else {
                // Older releases lack the XXX pattern, so the offset colon is inserted by hand
                val tz = SimpleDateFormat("Z", Locale.US).format(now)
                    .let { "${it.substring(0, 3)}:${it.substring(3, it.length)}" }
                val t = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(now)
                "$t$tz"
            }

            setProperty("qg_lead_gen_datetime", dateTimeString)
        }
        AiquaSdk.getInstance(context).setProperty("qg_lead_gen_notification_id", notificationId)

        // The lead is recorded before the qg_inapp_lead_gen event is logged with notificationId
        // added.
        SdkUtils.leadGenWithCreativeStudio(context, notificationId)
        logEvent("qg_inapp_lead_gen", mapOf("leadType" to "creativeStudio"))
    }

    private fun handleReady(event: JSONObject) {
        Logger.log("giosg ready: %s", event)
        // ready is set only when the posted task runs, not in this call.
        ThreadUtils.ThreadExecutor.post { dispatchReady() }
    }

    private fun handleStart(event: JSONObject) {
        Logger.log("giosg start: %s", event)
        // Only a start event cancels the timeout. If it has not arrived within 10 seconds of
        // load(), onStartTimeout destroys the view even when ready was already received.
        ThreadUtils.ThreadExecutor.cancel(timeoutRunnable)
        requestWindowSize()
        if (callback != null) {
            ThreadUtils.ThreadExecutor.post { dispatchStarted() }
        }
    }

    private fun onExit(event: JSONObject) {
        Logger.log("giosg exit: %s", event)
        // Destruction is posted. finishReason keeps its current value, which is null after a
        // normal load.
        ThreadUtils.ThreadExecutor.post { destroyDeferred() }
    }

    private fun dispatchViewChanged() {
        callback?.onViewChanged(this)
    }

    private fun destroyDeferred() {
        destroy()
    }

    private fun dispatchReady() {
        ready = true
        callback?.onReady(this)
    }

    private fun dispatchStarted() {
        callback?.onStarted(this)
    }

    /**
     * The Callback runs before WebView teardown, so it can still use the view. The overridden
     * destroy() only schedules this step.
     */
    private fun dispatchDestroy() {
        callback?.onDestroyed(this, finishReason)
        super.destroy()
    }

    /**
     * Pointing a MutableContextWrapper at the application context stops the detached view from
     * keeping its Activity as base context.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        Logger.log("detached: %s", context)
        (context as? MutableContextWrapper)?.baseContext = context.applicationContext
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        Logger.log("onSizeChanged: %dx%d, %b", w, h, ready)
        if (ready) requestWindowSize()
    }

    private val timeoutRunnable = Runnable { onStartTimeout() }

    /**
     * finishReason is set before destroy() so the later onDestroyed call receives it.
     */
    private fun onStartTimeout() {
        Logger.log("giosg start timeout: %s, %s", giosgJsUrl, creativeStudio)
        logEvent("qg_inapp_failed", mapOf(
            "reason" to "giosg_timed_out",
            "giosgJsUrl" to (giosgJsUrl ?: ""),
        ))
        finishReason = "giosg_timed_out"
        destroy()
    }

    /**
     * Compares the id and uses CreativeConfig's equals for the config.
     */
    fun isLoaded(notificationId: Long, creativeStudio: CreativeConfig): Boolean {
        return notificationId == this.notificationId && creativeStudio == this.creativeStudio
    }

    @Throws(UnsupportedEncodingException::class)
    fun load(notificationId: Long, newCreativeStudio: CreativeConfig, host: String): Boolean {

        // Reloading the same id and config returns false and leaves the page, timers and state
        // unchanged.
        if (isLoaded(notificationId, newCreativeStudio)) {
            Logger.log("load but loaded: %s, %s, %s", this.notificationId, this.creativeStudio, host)
            return false
        }

        // A host without a scheme, such as "a.b", parses to a Uri whose host is null.
        this.hostUri = try {

            Uri.parse(host)
        } catch (ex: Throwable) {

            Logger.logError(ex, "load but invalid host: %s, %s, %s", this.notificationId, this.creativeStudio, host)
            return false
        }

        // Runnables left from a previous load are cancelled before the new timeout is armed.
        ThreadUtils.ThreadExecutor.apply {
            cancel(windowSizeRunnable)
            cancel(timeoutRunnable)
        }

        val safeHost = if (host.startsWith("https://")) host
        else if (host.startsWith("http://")) host.replace("http://", "https://")
        else "https://${host}"

        // URLEncoder form-encodes the config, and the replacements turn that into
        // percent-encoding. {"a":"b c"} becomes %7B%22a%22%3A%22b%20c%22%7D.
        val encoded = java.net.URLEncoder.encode(newCreativeStudio.configJson, StandardCharsets.UTF_8.name())
                // fix encoding mismatch:
            .replace("+", "%20")
            .replace("%21", "!")
            .replace("%27", "'")
            .replace("%28", "(")
            .replace("%29", ")")
            .replace("%7E", "~")

        Logger.log("load: %s, %s, %s -> %s, %s -> %s", notificationId, newCreativeStudio, host, safeHost, newCreativeStudio.configJson, encoded)

        // State changes only after the host has been accepted, so an early return leaves the
        // previous load intact.
        this.notificationId = notificationId
        this.creativeStudio = newCreativeStudio
        finishReason = null

        // Holds the normalized host rather than the full script URL, and is reported by the
        // timeout event.
        giosgJsUrl = safeHost

        ThreadUtils.ThreadExecutor.postDelayed(10_000L, timeoutRunnable)

        // Using safeHost as base URL gives the page that host's origin, so its relative requests
        // resolve there. The script URL becomes safeHost/id/<interactionId>/live.js?aiq_v=<encoded
        // config>.
        loadDataWithBaseURL(safeHost, htmlTemplate
            .replace("<host>", safeHost)
            .replace("<interactionId>", newCreativeStudio.interactionId)
            .replace("<version>", encoded)
        , "text/html; charset=utf-8", "UTF-8", null)

        return true
    }

    /**
     * Every call cancels both runnables, but only the first call posts dispatchDestroy.
     */
    override fun destroy() {

        ThreadUtils.ThreadExecutor.apply {
            cancel(windowSizeRunnable)
            cancel(timeoutRunnable)
        }

        if (destroyed) {
            Logger.log("destroy but already destroyed")
        } else {
            Logger.log("destroy")

            destroyed = true
            ThreadUtils.ThreadExecutor.post { dispatchDestroy() }
        }
    }

    private fun handleClickEvent(event: JSONObject) {
        try {
            val urlActions = event.optJSONArray("urlActions")

            if (urlActions != null && urlActions.length() > 0) {
                for (i in 0 until urlActions.length()) {
                    val urlAction = urlActions.optJSONObject(i)
                    val urlActionType = urlAction?.optString("type")?.lowercase()

                    val urlActionTargetUri = try {
                        urlAction?.optString("targetUrl")?.takeIf { it.isNotEmpty() }?.run { Uri.parse(this) }
                    } catch (ex: Throwable) {
                        Logger.logError(ex, "parse target url failed: %s", urlAction)
                        null
                    }

                    if (urlActionTargetUri != null && urlActionType != null && urlActionTypes.contains(urlActionType)) {

                        Logger.log("giosg click: %d, %s, %s, %s", notificationId, urlActionTargetUri, urlAction, event)

                        try {
                            SdkUtils.leadGenWithCreativeStudio(context, notificationId)
                            logEvent("qg_inapp_clicked", mapOf(
                                "callToActionText" to event.optString("elementLabel")
                            ))
                            return
                        } catch (ex: Throwable) {
                            Logger.logError(ex, "handle url override failed: %s", urlActionTargetUri)
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            Logger.logError(ex, "handle click event failed: %s", event)
        }

        Logger.log("giosg click (not handle): %s", event)
    }

    /**
     * Keeps the scheme, authority, path and fragment, and rebuilds only the query.
     */
    fun buildCleanUri(uri: Uri): Uri {

        val removeParamKeys = listOf("MinevelSdkProductId", "MinevelSdkRecId", "MinevelSdkScenarioId", "MinevelSdkModelId")
        // queryParameterNames holds each key once and getQueryParameter returns its first value,
        // so "a=1&a=2" keeps only "a=1". "?id=5&MinevelSdkRecId=r" becomes "?id=5".
        val queryParamKeys = uri.queryParameterNames
        val builder = uri.buildUpon().clearQuery()

        for (key in queryParamKeys) {
            if (!removeParamKeys.contains(key)) {
                builder.appendQueryParameter(key, uri.getQueryParameter(key))
            }
        }

        return builder.build().also {
            Logger.log("uri: %s -> %s", uri, it)
        }
    }

    /**
     * Logs a recommendation click only when product, rec and scenario ids are non-empty and the
     * model id parses to a positive Long. A model id of "abc" or "0" gives no log call.
     */
    private fun logRecommendationClick(redirectUri: Uri) {

        val productId = redirectUri.getQueryParameter("MinevelSdkProductId")
        val recId = redirectUri.getQueryParameter("MinevelSdkRecId")
        val scenarioId = redirectUri.getQueryParameter("MinevelSdkScenarioId")

        val modelId = try {
            redirectUri.getQueryParameter("MinevelSdkModelId")?.toLong() ?: -1L
        } catch (ex: Throwable) { -1L }

        if (productId.isNullOrEmpty() || recId.isNullOrEmpty() || scenarioId.isNullOrEmpty() || modelId <= 0) {
            Logger.log("not recommendation click: %s, %s, %s, %d", productId, recId, scenarioId, modelId)
        } else {
            Logger.log("log recommendation click: %s, %s, %s, %d", productId, recId, scenarioId, modelId)
            AiquaSdk.getInstance(context).logRecommendationClick(scenarioId, modelId, productId, recId)
        }
    }

    /**
     * notificationId is put first, so an attribute with the same key replaces it. Failures are
     * logged and dropped.
     */
    private fun logEvent(eventName: String, attributes: Map<String, String>?) {
        try {
            AiquaSdk.getInstance(context).logEventWithParams(eventName, JSONObject().apply {
                put("notificationId", notificationId)
                attributes?.forEach { (k, v) -> put(k, v) }
            })
        } catch (ex: Throwable) {
            Logger.logError(ex, "log event failed: %s, %s", eventName, attributes)
        }
    }

    private fun handleClick(event: JSONObject) {
        // Click handling runs on the executor instead of the bridge thread.
        ThreadUtils.ThreadExecutor.post { handleClickEvent(event) }
    }

    /**
     * Scales page units to view pixels: a left edge of 100 in a 400-wide page on a 1080-pixel view
     * is drawn at 270.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        overlayPaint?.run {

            for (bound in elementBounds.values) {

                val sX = bound.left / windowWidth * this@CreativeStudioWebView.width
                val sY = bound.top / windowHeight * this@CreativeStudioWebView.height
                val eX = bound.right / windowWidth * this@CreativeStudioWebView.width
                val eY = bound.bottom / windowHeight * this@CreativeStudioWebView.height

                canvas.drawRect(sX, sY, eX, eY, this)
            }
        }
    }

    // Without an overlay only gestures that start on a visible element are handled; others pass through
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (hasOverlay) {
            return super.onTouchEvent(event)
        }

        // Returning false on ACTION_DOWN lets the gesture fall through to views beneath, and
        // Android then sends the rest of that gesture elsewhere.
        return when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                consumingTouch = isTouchOnElement(event)
                if (consumingTouch) {
                    super.onTouchEvent(event)
                } else {
                    false
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (consumingTouch) {
                    consumingTouch = false
                    super.onTouchEvent(event)
                } else {
                    false
                }
            }

            else -> if (consumingTouch) {
                super.onTouchEvent(event)
            } else {
                false
            }
        }
    }

    /**
     * Compares fractions of the view size with fractions of the page size, edges included. A touch
     * at x=540 on a 1080-wide view is 0.5, which falls inside an element spanning 150 to 250 in a
     * 400-wide page, that is 0.375 to 0.625.
     */
    private fun isTouchOnElement(event: MotionEvent): Boolean {
        val touchX = event.x / width
        val touchY = event.y / height

        for (bound in elementBounds.values) {

            val sX = bound.left / windowWidth
            val sY = bound.top / windowHeight
            val eX = bound.right / windowWidth
            val eY = bound.bottom / windowHeight

            if (sX <= touchX && touchX <= eX && sY <= touchY && touchY <= eY) {
                Logger.log("touch: %.2f, %.2f, [%.2f,%.2f,%.2f,%.2f], %.2fx%.2f, %dx%d", touchX, touchY, sX, sY, eX, eY,
                    event.x, event.y, width, height
                )
                return true
            }
        }

        Logger.log("touch (ignore): %.2f, %.2f, %.2fx%.2f, %dx%d", touchX, touchY, event.x, event.y, width, height)
        return false
    }
}
