/*
 * Drives the SDK end to end against the local servers at STUBS_URL, which record every message
 * they receive; received() reads those records back. Each test configures a new CymeNia under its
 * own apikey and opens a WebView page. The page's script is played by calling the registered
 * WebViewBridge directly. The test then polls with waitFor until the expected socket event, cache
 * entry or dispatched script appears. seen records how many socket messages existed before the
 * page opened, so sent() sees only this test's traffic. After each test, disconnect() closes the
 * socket and restores the uncaught-exception handler.
 */
package cymenia

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import com.android.volley.RequestQueue
import cymenia.campaign.Conversion
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.STUBS_URL
import support.badges
import support.dispatched
import support.field
import support.received
import support.waitFor
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The jobs that talk to the servers, against the stand-ins (run with stubs/with-stubs.sh). */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so that disconnect() can restore the handler that the crash test replaces.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Built through newCymeNia for each test instance, so nothing held by the singleton carries
     * over from an earlier test.
     */
    private val cymeNia = newCymeNia()
    /**
     * Lazy, so tests that never touch the activity do not create one.
     */
    private val controller by lazy { Robolectric.buildActivity(Activity::class.java).setup() }
    private val activity get() = controller.get()
    private val webView by lazy {
        WebView(activity).apply { settings.javaScriptEnabled = true; settings.domStorageEnabled = true }
            .also { activity.setContentView(it) }
    }
    /**
     * Looks up the interface registered under CymeNiaMobileSDK. Every use in these tests comes
     * after startLogging(activity, webView).
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("CymeNiaMobileSDK") as WebViewBridge
    private val cache get() = cymeNia.cacheStorage
    /**
     * The servers' lists keep growing across tests, so sent() skips this many socket messages to
     * ignore earlier traffic.
     */
    private var seen = 0

    @After
    fun disconnect() {
        cymeNia.field<ConnectivityClient>("socket").disconnect()
        waitFor(200) { false } // work the socket posted before it closed runs in this test
        // Restored last, so work the socket posted still runs under the handler the test used.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    private fun configure(apikey: String) {
        // Points the SDK at the local servers through the cymenia_server_url metadata. It must be
        // written before cymeNia.configure is called.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("cymenia_server_url", STUBS_URL) }
        cymeNia.configure(app, apikey)
    }

    /** The page's script calling the bridge, as the WebView page would on load. */
    private fun openPage(apikey: String, beforePage: () -> Unit = {}) {
        configure(apikey)
        // Runs after configure but before logging starts, so the conversion test can log while no
        // page is open.
        beforePage()
        // Taken just before logging starts, so sent() skips anything sent earlier, including
        // during beforePage.
        seen = received("socket").size
        cymeNia.startLogging(activity, webView)
        bridge.page("""{"id":"page-1","data":{"page_types":["top"],"url":"https://shop.example/"}}""")
        // A cached cymeNiaSid shows that the init reply has been handled. The ten seconds allow
        // for the network round trip.
        assertTrue(waitFor(10000) { cache.getString("cymeNiaSid") != null })
    }

    /** The first [event] sent to the socket stand-in under [apikey] since the page opened. */
    private fun sent(apikey: String, event: String): JSONObject? {
        var found: JSONObject? = null
        // Polls the growing list until a match appears. On timeout, found stays null, and the
        // callers' !! turns that into a test failure.
        waitFor(10000) {
            found = received("socket").drop(seen).firstOrNull { it.getString("apikey") == apikey && it.getString("event") == event }
            found != null
        }
        return found
    }

    @Test
    fun webViewPageFetchesConnectsAndGetsItsInitReply() {
        openPage("demo")
        // The init payload carries the page types the page sent, under pageTypes.
        val init = sent("demo", "init")!!.getJSONObject("data")
        assertEquals("""["top"]""", init.getJSONArray("pageTypes").toString())
        assertTrue(waitFor { cache.getString("cymeNiaConfig") != null && cache.getString("cymeNiaCampaign") != null })
        assertTrue(waitFor { webView.dispatched().isNotEmpty() })
        // The reply is dispatched to the page under the id of its page message, page-1. Its JSON
        // sits inside a single-quoted script string with backslash-escaped quotes and begins with
        // the cached uuid.
        assertTrue(webView.dispatched().startsWith("__zc.socket.dispatch('page-1', '{\\\"uuid\\\":\\\"${cache.getString("cymeNiaUuid")}"))
    }

    @Test
    fun campaignPushedByTheServerIsShownAndReported() {
        openPage("demo")
        // The server pushes the campaign without being asked, and its badge becomes the single
        // visible BadgeView in the content view.
        assertTrue(waitFor(10000) { activity.badges().singleOrNull()?.visibility == View.VISIBLE })
        assertEquals(101, sent("demo", "campaign_receive")!!.getJSONObject("data").getInt("campaignId"))
        // The save_campaign data is a JSON string, not an object, so the element id is matched as
        // text, including the space after the colon.
        assertTrue(sent("demo", "save_campaign")!!.getString("data").contains("\"elementId\": 11"))
        val shown = sent("demo", "campaign_event")!!.getJSONObject("data")
        assertEquals(listOf(101, 11, "show_offerview"), listOf(shown["campaignId"], shown["elementId"], shown["eventName"]))
        // The page pauses, then resumes: its badge is hidden, then shown again.
        val badge = activity.badges().single()
        // Stopping hides the same badge view. Starting again and sending a new page message makes
        // it visible again.
        cymeNia.stopLogging(activity)
        assertEquals(View.GONE, badge.visibility)
        cymeNia.startLogging(activity, webView)
        bridge.page("""{"id":"page-2","data":{"page_types":["top"]}}""")
        assertEquals(View.VISIBLE, activity.badges().single().visibility)

        // The shopper closes the offer, taps the badge, and the offer times out after its 10 minutes.
        (badge.getChildAt(1) as Button).performClick()
        badge.performClick()
        // Advancing the main looper's clock by ten minutes lets the offer's timeout fire without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        val events = { received("socket").drop(seen).filter { it.getString("apikey") == "demo" && it.getString("event") == "campaign_event" }
            .map { it.getJSONObject("data").getString("eventName") } }
        assertTrue(waitFor { events().contains("timeout") })
        // The events arrive in the order of the shopper's actions, with timeout last.
        assertEquals(listOf("show_offerview", "click_close", "click_badge", "timeout"), events())
    }

    @Test
    fun pageEventsWithAndWithoutId() {
        openPage("t-emit")
        // A page event that has an id gets a reply dispatched back under that id.
        bridge.emit("""{"id":"e1","event":"page_event","data":{"n":1}}""")
        assertTrue(waitFor { webView.dispatched().startsWith("__zc.socket.dispatch('e1'") })
        assertTrue(webView.dispatched().contains("\\\"count\\\":1"))
        // An event without an id is forwarded to the socket under its own name, with its data
        // unchanged.
        bridge.emit("""{"event":"page_view","data":["a"]}""")
        assertEquals("a", sent("t-emit", "page_view")!!.getJSONArray("data").getString(0))
    }

    @Test
    fun conversionsAreSentOnceInitIsAcknowledged() {
        openPage("t-conv") {
            // Logged before the page opens. The socket's first message is still init, and the
            // conversion follows it.
            cymeNia.log(Conversion().apply { id = "o1"; couponCodes = listOf("C1"); items = listOf(Conversion.Item().apply { count = 2 }) })
        }
        // Read right after openPage; only its first entry is checked.
        val events = received("socket").drop(seen).filter { it.getString("apikey") == "t-conv" }.map { it.getString("event") }
        val native = sent("t-conv", "conversion")!!.getJSONObject("data")
        assertEquals("init", events.first())
        // The native Conversion is sent with snake_case keys, such as coupon_codes.
        assertEquals(listOf("o1", "C1", 2), listOf(native["id"], native.getJSONArray("coupon_codes")[0], native.getJSONArray("items").getJSONObject(0)["count"]))
        // Moved past everything sent so far, so the next sent() finds the page's conversion and
        // not the native one.
        seen = received("socket").size
        // A conversion from the page passes its own fields, such as item_count, through as given.
        bridge.conversion("""{"data":{"id":"o2","item_count":3,"items":[{"id":"i2","price":5.5}]}}""")
        val fromPage = sent("t-conv", "conversion")!!.getJSONObject("data")
        assertEquals(listOf("o2", 3, 5.5), listOf(fromPage["id"], fromPage["item_count"], fromPage.getJSONArray("items").getJSONObject(0)["price"]))
    }

    @Test
    fun addToCartAndHiddenAppReachTheServer() {
        openPage("t-cart")
        cymeNia.log(Action.DidAddToCart)
        assertNotNull(sent("t-cart", "cart_button_click"))
        // Pausing and stopping the activity reports a user_behavior event whose first entry
        // mentions hidden.
        controller.pause().stop()
        assertTrue(sent("t-cart", "user_behavior")!!.getJSONArray("data").getString(0).contains("\"hidden\""))
    }

    /** What [block] throws, with the host's and the SDK's frames but not this test's (its package is cymenia too). */
    private fun thrown(block: () -> Unit): Throwable {
        try {
            block()
        } catch (e: Exception) {
            // Cuts the trace at the first frame from this class, dropping that frame and every
            // frame below it, so only the frames of the called code remain. A test lambda's class
            // name starts with this class's name, so its frames are cut too.
            e.stackTrace = e.stackTrace.takeWhile { !it.className.startsWith(ServerJobsTest::class.java.name) }.toTypedArray()
            return e
        }
        throw AssertionError("nothing thrown")
    }

    @Test
    fun crashInTheSdkIsPostedAndTheHostsOnlyPassedOn() {
        // Crash reports for this apikey, read from the body of each recorded item.
        val items = { received("crash").map { it.getJSONObject("item").getJSONObject("data").getJSONObject("body") }
            .filter { it.getJSONObject("custom").getString("apikey") == "t-crash" } }
        val passedOn = ArrayList<Throwable>()
        // The default handler ends the process, so a report must have been sent before it runs.
        val sent = AtomicInteger()
        // Counts finished network dispatches of requests ending in /item/, which shows whether a
        // report had left before the handler below ran.
        NetworkClient.obtain(app).field<RequestQueue>("requestQueue").addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED && request.url.endsWith("/item/")) sent.incrementAndGet()
        }
        val sentAtHandOff = ArrayList<Int>()
        // Installed before configure. Afterwards the default handler is the SDK's, and whatever it
        // passes on arrives here together with the number of reports sent so far.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e); sentAtHandOff.add(sent.get()) }
        configure("t-crash")
        // The host's own crash, then the SDK's: a product page started without its currency.
        val hostCrash = thrown { Integer.parseInt("not a number") }
        // Starting a product page without a currency throws from inside the SDK.
        val sdkCrash = thrown { cymeNia.startLogging(app, PageAttributes().apply { isProductPage = true }) }
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), hostCrash)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), sdkCrash)
        assertEquals(listOf(hostCrash, sdkCrash), passedOn)
        // The host's crash is passed on with no report sent. The SDK's crash is passed on only
        // after its report has been dispatched.
        assertEquals(listOf(0, 1), sentAtHandOff)
        assertTrue(waitFor(10000) { items().isNotEmpty() })
        // Pumps for 300 ms more so that a second report would be caught; exactly one report must
        // exist.
        waitFor(300) { false }
        assertTrue(items().single().getJSONObject("message").getString("body").contains("at com.minevel.CymeNia.extractPageTypes"))
    }

    @Test
    fun failedConfigFetchLeavesTheRestWorking() {
        openPage("t-nodata")
        // Waits until the backend has at least been asked for this apikey's config.json.
        assertTrue(waitFor { received("backend").any { it.getString("path") == "/api/v1/t-nodata/config.json" } })
        idle()
        assertNull(cache.getString("cymeNiaConfig"))
    }

    @Test
    fun initReplyWithoutIdsAndPageMessagesWithoutIdOrData() {
        configure("t-bad")
        // An init reply that has a uuid but no other ids throws JSONException and leaves no uuid
        // in the cache.
        assertThrows(JSONException::class.java) { cymeNia.onReply(JSONObject("""{"uuid":"u1"}""")) }
        assertNull(cache.getString("cymeNiaUuid"))
        cymeNia.startLogging(activity, webView)
        // A page message without an id, one without data, and text that is not JSON are each
        // dropped, so no init data from the web is kept.
        bridge.page("""{"data":{"page_types":["top"]}}""")
        bridge.page("""{"id":"page-1"}""")
        bridge.page("not json")
        assertNull(cymeNia.field<Any?>("initDataFromWeb"))
    }
}
