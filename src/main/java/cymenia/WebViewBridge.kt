/*
 * Exposes this object to page JavaScript as CymeNiaMobileSDK and passes the page's conversion,
 * emit and page calls to a BridgeListener. Replies go back by evaluating a dispatch call in the
 * same WebView, keyed by the request id the page supplied. attachTo must succeed first, since
 * replies need the stored WebView.
 */
package cymenia

import android.annotation.SuppressLint
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cymenia.campaign.ServerEvent
import app.logging.Logger
import app.util.encodeBase64
import app.util.escapeString
import io.socket.client.Ack
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

internal open class WebViewBridge constructor(private var listener: BridgeListener) {
    private var webView: WebView? = null

    @SuppressLint("AddJavascriptInterface")
    fun attachTo(webView: WebView) {
        // Both DOM storage and JavaScript must be enabled. Otherwise a warning is logged and the
        // bridge stays unattached, so every reply is dropped.
        if (!webView.settings.domStorageEnabled) {
            Log.w("CymeNia", "DOM storage is not enabled for the WebView")
            return
        } else if (!webView.settings.javaScriptEnabled) {
            Log.w("CymeNia", "JavaScript is not enabled for the WebView")
            return
        }

        webView.addJavascriptInterface(this, "CymeNiaMobileSDK")
        this.webView = webView
    }

    private fun evaluateScript(script: String) {
        // JavaScript interface calls arrive off the UI thread, so loading is posted to the
        // WebView. Base64 with atob keeps quotes and newlines in the script from breaking the
        // javascript: URL.
        this.webView?.post {
            this.webView?.loadUrl("javascript: eval(atob('${script.encodeBase64()}'))")
        }
    }

    private fun dispatchResult(id: String, result: JSONObject?) {
        // A null result is written into the template as the text null, so the page receives the
        // string 'null'.
        val data = result?.toString()?.escapeString()
        val escapedId = id.escapeString()
        this.evaluateScript("__zc.socket.dispatch('$escapedId', '$data')")
    }

    @JavascriptInterface
    fun conversion(json: String?) {
        if (json == null) {
            Log.w("CymeNia", "Conversion data is null")
            return
        }

        try {
            val root = JSONObject(json)
            // optString returns an empty string when data is missing, which the check skips.
            // Malformed JSON and listener errors are logged, not thrown.
            val data = root.optString("data")
            if (!data.isNullOrEmpty()) {
                this.listener.onConversion(data)
            }
        } catch (e: Exception) {
            Logger.error("CymeNia", e.message)
        }
    }

    @JavascriptInterface
    fun emit(json: String?) {
        if (json == null) {
            Log.w("CymeNia", "Emit data is null")
            return
        }

        val event = ServerEvent.parse(json) ?: return
        val id = event.id
        // Only events with an id get an acknowledgement, since the id routes the reply back.
        // Events that cannot be parsed are ignored without a log.
        if (id != null) {
            this.listener.onEmit(event.event, event.data, Ack { args ->
                val result: JSONObject? = args[0] as JSONObject?
                this.dispatchResult(id, result)
            })
        } else {
            this.listener.onEmit(event.event, event.data, null)
        }
    }

    @JavascriptInterface
    fun page(json: String?) {
        if (json == null) {
            Log.w("CymeNia", "Page data is null")
            return
        }

        try {
            val root = JSONObject(json)
            val id: String? = root.optString("id")
            if (id.isNullOrEmpty()) {
                Log.w("CymeNia", "Page data id is null or empty")
                return
            }

            val data: String? = root.optString("data")
            if (data.isNullOrEmpty()) {
                Log.w("CymeNia", "Page init data is null")
                return
            }

            // Unlike emit, page requests always get a callback, because an id is required above.
            this.listener.onPage(data,
                Ack { args ->
                    val result: JSONObject? = args[0] as JSONObject?
                    this.dispatchResult(id, result)
                })
        } catch (e: Exception) {
            Logger.error("CymeNia", e.message)
        }
    }

    interface BridgeListener {
        @Throws(JSONException::class)
        abstract fun onConversion(data: String)
        abstract fun onEmit(event: String, data: Any?, callback: Ack?)
        @Throws(IOException::class, JSONException::class)
        abstract fun onPage(data: String, callback: Ack?)
    }

    companion object
}
