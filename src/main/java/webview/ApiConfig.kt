package webview

import android.webkit.WebView
import com.minevel.aiqua.sdk.AiquaSdk

/** Joins creative-studio web views to the SDK's JavaScript bridge. */
object ApiConfig {
    /** Adds the bridge before anything loads. */
    fun attach(webView: WebView) = AiquaSdk.getInstance(webView.context).injectWebBridge(webView)

    /** Called as a page starts: the bridge goes in again with the view's current context. */
    fun attachView(webView: WebView) = attach(webView)
}
