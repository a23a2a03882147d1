/*
 * Exposes one method to scripts in a WebView. inject turns JavaScript on and registers a bridge
 * under the given name, and each script call is parsed and handed to the SDK instance as an event.
 */
package com.minevel.aiqua.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.logging.Logger
import org.json.JSONException
import org.json.JSONObject

/** The SDK as a web page's script sees it: `<name>.logEvent(eventName, parametersJson)`. */
class WebBridge private constructor(context: Context) {
    /**
     * Only the application context is kept, so a bridge left in a WebView holds no activity.
     */
    private val context = context.applicationContext

    /** [parameters] is a JSON object's text, or empty for none. */
    @JavascriptInterface
    fun logEvent(eventName: String, parameters: String?) {
        try {
            // Null or empty text means no parameters. Text that is not a JSON object throws here,
            // and the event is dropped after the warning.
            val params = if (parameters.isNullOrEmpty()) null else JSONObject(parameters)
            AiquaSdk.getInstance(context).logEventWithParams(eventName, params)
        } catch (e: JSONException) {
            Logger.warnThrowable(e, "Web event %s has invalid parameters", eventName)
        }
    }

    companion object {
        @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
        @JvmStatic
        fun inject(context: Context, webView: WebView, name: String) {
            webView.settings.javaScriptEnabled = true
            webView.addJavascriptInterface(WebBridge(context), name)
        }
    }
}
