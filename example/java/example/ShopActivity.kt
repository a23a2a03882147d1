/*
 * Sets up the example's one activity in one of two modes, chosen by the EXTRA_PRODUCT intent
 * extra. In the native mode a TextView product page logs an add-to-cart to both SDKs on a tap. In
 * the web mode a WebView loads an inline shop page whose script calls the SDK's JavaScript
 * interface. In both modes CymeNia.startLogging is called after the content view is set, so it
 * receives the view that is on screen.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import com.minevel.CymeNia
import com.minevel.aiqua.sdk.AiquaSdk
import cymenia.Action
import cymenia.PageAttributes
import org.json.JSONObject

/**
 * The shop screen: the web shop in a WebView, or with [EXTRA_PRODUCT] a native product page whose
 * tap adds the product to the cart.
 */
class ShopActivity : Activity() {
    /**
     * This is assigned only in the web mode, so reading it from a product-page activity throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cymeNia = CymeNia.getInstance()
        // AiquaSdk is told about the activity before any content is set.
        AiquaSdk.trackActivity(this)
        if (intent.getBooleanExtra(EXTRA_PRODUCT, false)) {
            val page = TextView(this)
            page.text = "Shirt, 1200 JPY"
            // A single tap logs the cart action to CymeNia, logs an added_to_cart event with sku
            // and price, and sets a custom property on AiquaSdk.
            page.setOnClickListener {
                cymeNia.log(Action.DidAddToCart)
                AiquaSdk.getInstance(this).logEventWithParams("added_to_cart", JSONObject().put("sku", "shirt").put("price", 1200))
                AiquaSdk.getInstance(this).setCustomProperty("favourite_category", "shirts")
            }
            setContentView(page)
            // The page attributes mark the view as a product page priced at 1200 JPY, which
            // matches the text shown.
            cymeNia.startLogging(this, page, PageAttributes().apply {
                isProductPage = true
                currency = "JPY"
                price = 1200f
            })
        } else {
            webView = WebView(this)
            // JavaScript has to be on for the page script to reach the interface, and the page
            // also uses DOM storage.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            setContentView(webView)
            cymeNia.startLogging(this, webView)
            // The https base URL gives the inline HTML that origin instead of a blank one.
            webView.loadDataWithBaseURL("https://shop.example/", PAGE, "text/html", "UTF-8", null)
        }
    }

    companion object {
        const val EXTRA_PRODUCT = "product"
        /** What the shop's script hands to the SDK as the page loads. */
        const val PAGE_MESSAGE = """{"id":"page-1","data":{"page_types":["top"],"url":"https://shop.example/"}}"""
        /**
         * The script sets window.__zc.socket.dispatch, which only logs to the console, and then
         * calls page with PAGE_MESSAGE. The template places PAGE_MESSAGE into the HTML when the
         * constant is built.
         */
        private const val PAGE = """<html><body>Shop<script>
            window.__zc = { socket: { dispatch: function (id, json) { console.log(id, json); } } };
            CymeNiaMobileSDK.page('$PAGE_MESSAGE');
            </script></body></html>"""
    }
}
