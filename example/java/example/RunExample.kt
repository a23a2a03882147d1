/*
 * Drives the example shop app end to end under Robolectric and prints what each stage produces. It
 * opens a native product page and taps it, then opens the web shop page. Because no script runs,
 * it calls the WebView's JavaScript interface itself and waits for each reply to be dispatched
 * back. It then sends both activities to the background, runs the queued jobs, waits for the
 * notifications and uploads, and prints what the stubs received. Each step depends on the one
 * before it, so the calls must stay in this order.
 */
package example

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.minevel.aiqua.sdk.AiquaSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.internal.DefaultManifestFactory
import support.WorkQueue
import support.badges
import support.dispatched
import support.received
import support.runJobs
import support.waitFor
import java.io.File
import java.util.Properties

/** Robolectric with the example app's own manifest and resources (target/example.ap_). */
class ExampleRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * The paths are relative to the working directory, so the run has to start from the project
     * root where example/ and target/ sit.
     */
    override fun getManifestFactory(config: Config) = DefaultManifestFactory(Properties().apply {
        setProperty("android_merged_manifest", File("example/AndroidManifest.xml").absolutePath)
        setProperty("android_resource_apk", File("target/example.ap_").absolutePath)
        setProperty("android_custom_package", "cymenia")
    })
}

/**
 * Runs the example app under Robolectric, which runs no JavaScript: where the shop's script would
 * call the SDK's JavaScript interface, this calls it. Prints what happened.
 */
@RunWith(ExampleRunner::class)
@Config(shadows = [WorkQueue::class])
class RunExample {
    /**
     * Every wait in the run polls the condition through waitFor with the same limit of 10000.
     */
    private fun until(done: () -> Boolean) = waitFor(10000, done)

    @Test
    fun run() {
        println("== native product page: the shopper adds it to the cart")
        // The product activity is built first and stays alive until the app goes to the
        // background, so its cart event is already logged before the web page starts.
        val product = Robolectric.buildActivity(ShopActivity::class.java, Intent().putExtra(ShopActivity.EXTRA_PRODUCT, true)).setup()
        // The content view's first child is the TextView that ShopActivity sets, so this click
        // fires its add-to-cart listener.
        product.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()

        println("== web shop page")
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup()
        val webView = shop.get().webView
        // Robolectric's shadow keeps each object added with addJavascriptInterface under its name,
        // which lets the test reach the object the page script would call.
        val sdk = shadowOf(webView).getJavascriptInterface("CymeNiaMobileSDK")
        // The method is looked up by name with a single String parameter, which is how the page
        // hands each JSON message to the interface.
        val call = { method: String, json: String -> sdk.javaClass.getMethod(method, String::class.java).invoke(sdk, json) }
        call("page", ShopActivity.PAGE_MESSAGE)
        // The reply counts as handed back once the dispatched text holds the message's id, here
        // page-1 from PAGE_MESSAGE.
        until { webView.dispatched().contains("page-1") }
        println("INIT reply handed to the page: ${webView.dispatched()}")

        // AiQua's launch campaign may be attached to the same content view, before or after it.
        val findBadge = { shop.get().badges().firstOrNull() }
        // The badge may not exist yet or may be attached but hidden, so the wait is for a badge
        // that is actually shown.
        until { findBadge()?.isShown == true }
        val badge = findBadge()
        // The badge's first child is taken to be the WebView that holds the campaign HTML; its
        // last loaded data is what gets read.
        val html = badge?.let { shadowOf(it.getChildAt(0) as WebView).lastLoadDataWithBaseURL?.data }
        // Each tag and each run of whitespace becomes one space, then the ends are trimmed:
        // "<b>10%</b>\n off" turns into "10%  off".
        val offer = html?.substringAfter("zc-plugincontainer\">")?.replace(Regex("<[^>]*>|\\s+"), " ")?.trim()
        println("badge shown: ${badge?.isShown == true}, offer: $offer")

        // Plays the page sending a page event with id ev-1, which the wait below looks for in the
        // dispatched replies.
        call("emit", """{"id":"ev-1","event":"page_event","data":{"section":"sale"}}""")
        until { webView.dispatched().contains("ev-1") }
        println("page event result handed to the page: ${webView.dispatched()}")
        // Nothing waits on the conversion here; its effect is read later from what the stubs
        // received.
        call("conversion", """{"data":{"id":"order-1","item_count":1,"price":1200,"currency":"JPY","items":[{"id":"shirt","count":1,"price":1200}]}}""")

        println("== the app goes to the background")
        // Both activities are paused and stopped, so no started activity is left and the app
        // counts as in the background.
        shop.pause().stop()
        product.pause().stop()
        // Background sending happens asynchronously, so the wait lasts until the socket stub has
        // seen a user_behavior event.
        until { received("socket").toString().contains("user_behavior") }
        println("the socket stub received:")
        for (event in received("socket")) {
            println("  ${event.getString("event")}: ${event.opt("data")}")
        }
        println("the backend stub received: ${received("backend")}")

        println("== AiQua: the exit push, once its queued job runs as Android would run it")
        // Robolectric does not run scheduled jobs by itself, so runJobs runs them here; the exit
        // push is posted by one of them.
        runJobs(shop.get())
        val notifications = shadowOf(shop.get().getSystemService(NotificationManager::class.java))
        until { notifications.allNotifications.isNotEmpty() }
        for (notification in notifications.allNotifications) {
            println("  ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }

        println("== AiQua: its events and user properties uploaded")
        val uploads = { received("aiqua", "upload") }
        // Each poll flushes the events first and then checks the upload stub for the added_to_cart
        // event that the product tap logged.
        until { AiquaSdk.getInstance(shop.get()).flushEvents(); uploads().toString().contains("added_to_cart") }
        println("the AiQua upload stub received:")
        for (upload in uploads()) {
            val batch = upload.getJSONObject("body")
            val events = batch.getJSONArray("events")
            for (j in 0 until events.length()) {
                println("  ${events.getJSONObject(j).getString("eventName")}: ${events.getJSONObject(j).opt("parameters")}")
            }
            println("  properties: ${batch.getJSONObject("properties")}")
        }
    }
}
