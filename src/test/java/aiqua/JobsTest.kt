/*
 * Drives the SDK through its public calls under Robolectric and checks the work each call
 * triggers. Results are read from three places: what the stub server recorded, what the SDK wrote
 * to preferences and its event database, and what it uploaded. Every test starts from
 * AiquaStubs.reset, and start(app) then initialises the SDK against the stub server. Results that
 * arrive on other threads are checked through waitFor or through flush with a predicate, not read
 * right after the call. So an assertion only runs once the request or upload it depends on has
 * happened.
 */
package aiqua

import aiqua.AiquaStubs.event
import aiqua.AiquaStubs.events
import aiqua.AiquaStubs.flush
import aiqua.AiquaStubs.start
import aiqua.AiquaStubs.uploads
import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.InAppView
import com.minevel.aiqua.sdk.WebBridge
import db.DbAdapter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceRepository
import recommendation.RecommendationApiImpl
import support.STUBS_URL
import support.received
import support.waitFor

/** AiQua's jobs from the host's calls, against the backend's stand-in (stubs/aiqua-backend.js). */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * The one application object shared by the helpers below and by every SDK call in the tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access builds a new PreferenceRepository instead of holding one across the
     * test.
     */
    private val settings get() = PreferenceRepository(app)
    /**
     * Event names of everything events() returns, in order with duplicates kept, so repeats such
     * as app_launched can be counted.
     */
    private fun names() = events().map { it.getString("eventName") }
    /**
     * Names the local database returns from getEventsSince(0): what was logged, including events
     * the upload later leaves out.
     */
    private fun stored() = DbAdapter.getInstance(app).getEventsSince(0).map { it.name }

    /**
     * Runs before each test so state left by an earlier test cannot leak into the next.
     */
    @Before
    fun newProcess() = AiquaStubs.reset(app)

    @Test
    fun initStoresIdsAndAppliesTheRemoteConfig() {
        val sdk = start(app)
        // The config request carries the app id given to start; the assertions that follow read
        // what the SDK stored from the reply.
        assertEquals("/mobile?appId=demo", received("aiqua", "config").last().getString("path"))
        assertEquals("demo", SdkUtils.getPreferences(app).getString("appId", null))
        assertEquals("sender", SdkUtils.getPreferences(app).getString("senderId", null))
        assertEquals("key", settings.appKey)
        assertEquals("$STUBS_URL/aiqua/cstudio", settings.configOne)
        assertEquals("$STUBS_URL/aiqua/recommendation", settings.recommendationUrl)
        assertEquals("demo-five", settings.configFive)
        // The field is private, so reflection reads it to check that after the config the SDK
        // holds a RecommendationApiImpl.
        assertTrue(AiquaSdk::class.java.getDeclaredField("recommendationApi")
            .apply { isAccessible = true }.get(sdk) is RecommendationApiImpl)
    }

    @Test
    fun failedConfigFetchClearsTheStoredConfig() {
        // Values seeded before init so the test can see them cleared; a failed fetch must not
        // leave the old config behind.
        settings.configOne = "old"
        settings.recommendationUrl = "http://old.example/rec"
        AiquaSdk.init(app)
        // The stub answers app id "unknown" with 404, as the status assertion below confirms.
        AiquaSdk.initializeWithConfig(app, "key", "secret", "unknown", "sender")
        // The clearing happens off the test thread, so wait on it before checking the other value.
        assertTrue(waitFor { settings.recommendationUrl == null })
        assertEquals(404, received("aiqua", "config").last().getInt("status"))
        assertNull(settings.configOne)
        // The inbox and lifecycle are set up all the same: the foreground asks for the user data.
        assertTrue(waitFor { received("aiqua", "user").last().getJSONObject("body").getString("appId") == "unknown" })
    }

    @Test
    fun foregroundLogsLaunchesAndStoresTheUserData() {
        val sdk = start(app)
        // The exit push arrives with the user data fetched after start, so wait until it has been
        // stored.
        assertTrue(waitFor { settings.firstExitPush.isNotEmpty() })
        assertEquals(801L, JSONObject(settings.firstExitPush).getLong("notificationId"))
        assertEquals(701L, JSONArray(settings.campaignIdentifier).getJSONObject(0).getLong("notificationId"))
        assertEquals("/aiqua/images/badge.png", received("aiqua", "images").last().getString("path"))
        val sent = received("aiqua", "user").last().getJSONObject("body")
        // The user request identifies the device by the SDK's numeric client id.
        assertEquals(SdkUtils.loadClientIdNumber(app), sent.getLong("clientId"))
        assertEquals(app.packageName, sent.getJSONObject("device").getString("packageName"))

        // Back from the background: app_launched again, first_app_launched not.
        val users = received("aiqua", "user").size
        // Setting up, pausing, stopping, then restarting and resuming the activity is a trip to
        // the background and back.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause().stop()
        activity.restart().resume()
        assertTrue(waitFor { received("aiqua", "user").size > users })
        // Two app_launched: one from start and one from the return; first_app_launched stays at
        // one.
        flush(sdk) { names().count { it == "app_launched" } == 2 }
        assertEquals(1, names().count { it == "first_app_launched" })
        assertEquals(701L, event("qg_inapp_received")!!.getJSONObject("parameters").getLong("notificationId"))
        // The launch campaign is shown on the resumed activity.
        val content = activity.get().findViewById<ViewGroup>(android.R.id.content)
        // Polls the content view's children for an InAppView whose campaign is notification 702.
        assertTrue(waitFor { (0 until content.childCount).any { (content.getChildAt(it) as? InAppView)?.campaign?.notificationId == 702L } })
        flush(sdk) { event("qg_inapp_displayed") != null }
        assertEquals(702L, event("qg_inapp_displayed")!!.getJSONObject("parameters").getLong("notificationId"))
    }

    @Test
    fun eventsAreStoredAndUploaded() {
        val sdk = start(app)
        sdk.logEvent("home_viewed")
        sdk.logEventWithParams("product_viewed", JSONObject().put("sku", "A1"))
        sdk.logEventWithValue("added_to_cart", JSONObject().put("sku", "A1"), 12.5)
        sdk.logEventWithCurrency("purchased", null, 1200.0, "JPY")
        sdk.logException(JSONObject().put("message", "oops"))
        // A dotted name is still stored locally, but the asserts after the flush show it is left
        // out of the upload.
        sdk.logEvent("bad.name")
        val logged = listOf("home_viewed", "product_viewed", "added_to_cart", "purchased", "qg_exception")
        // The filter drops events that start stores on its own, then checks that this test's
        // events were stored in call order.
        assertEquals(logged, stored().filter { it in logged || it == "bad.name" })

        // Waits for qg_exception, the last valid event logged above.
        flush(sdk) { event("qg_exception") != null }
        assertFalse("bad.name" in names())
        assertEquals("A1", event("product_viewed")!!.getJSONObject("parameters").getString("sku"))
        // logEventWithValue puts its number in vts; a delta of 0.0 demands an exact match.
        assertEquals(12.5, event("added_to_cart")!!.getDouble("vts"), 0.0)
        assertEquals("JPY", event("purchased")!!.getString("vtsCurr"))
        assertEquals("oops", event("qg_exception")!!.getJSONObject("parameters").getString("message"))

        // An event logged before resumeSession must still reach an upload afterwards.
        sdk.logEvent("resumed")
        sdk.resumeSession()
        assertTrue(waitFor { event("resumed") != null })
    }

    @Test
    fun userPropertiesReachTheUpload() {
        val sdk = start(app)
        sdk.setUserId("u-1")
        sdk.setName("Hana")
        sdk.setFirstName("Hana")
        sdk.setLastName("Sato")
        sdk.setEmail("hana@shop.example")
        sdk.setCity("Osaka")
        sdk.setPhoneNo("+81-6-0000")
        sdk.setDayOfBirth(3)
        sdk.setMonthOfBirth(4)
        sdk.setYearOfBirth(1990)
        sdk.setCustomProperty("tier", "gold")
        // A null value is sent as an explicit JSON null; the Any() value on the next line is left
        // out altogether.
        sdk.setCustomProperty("coupon", null as String?)
        sdk.setCustomProperty("ignored", Any())
        sdk.setUserInfo(JSONObject().put("loyaltyId", "L-9"))

        // Waits for a batch whose properties include the custom tier property, which is set after
        // the standard fields.
        flush(sdk) { uploads().lastOrNull()?.getJSONObject("properties")?.has("tier") == true }
        val batch = uploads().last()
        val properties = batch.getJSONObject("properties")
        val expected = mapOf("user_id" to "u-1", "name" to "Hana", "first_name" to "Hana", "last_name" to "Sato",
            "email" to "hana@shop.example", "city" to "Osaka", "phoneNo" to "+81-6-0000", "day_of_birth" to 3,
            "month_of_birth" to 4, "year_of_birth" to 1990, "tier" to "gold", "sdkVersion" to SdkUtils.SDK_VERSION)
        // Maps the same keys to the received values, so one assertion compares every field and a
        // failure shows all of them.
        assertEquals(expected, expected.keys.associateWith { properties.get(it) })
        assertTrue(properties.isNull("coupon") && properties.has("coupon"))
        assertFalse(properties.has("ignored"))
        // setUserInfo's object goes under user, not among the properties.
        assertEquals("L-9", batch.getJSONObject("user").getString("loyaltyId"))
        assertEquals("demo", batch.getString("appId"))
    }

    @Test
    fun lineDeepLinkSetsIdsClickAndFollowerFlags() {
        val sdk = start(app)
        // The query carries the ids, the attribution 555.click and the not-follower flag; the
        // number before ".click" becomes clicked notification 555.
        sdk.handleDeepLink("demo://shop?_lnuid=U1&_lnchid=C1&aiqua_attr=555.click&aiq_id_line_not_follower=true")
        sdk.logEvent("after_click")
        flush(sdk) { event("after_click") != null }
        assertEquals(555L, event("notification_clicked")!!.getJSONObject("parameters").getLong("notificationId"))
        val click = event("qg_line_click")!!.getJSONObject("parameters")
        assertEquals(listOf("U1", "C1", "555.click"), listOf("_lnuid", "_lnchid", "aiqua_attr").map { click.getString(it) })
        assertTrue(click.getString("url").startsWith("demo://shop?"))
        // Events after the click carry that id both as notificationId and as lastClkdNotId.
        assertEquals(555L, event("after_click")!!.getLong("notificationId"))
        assertEquals(555L, event("after_click")!!.getLong("lastClkdNotId"))
        val properties = uploads().last().getJSONObject("properties")
        assertEquals("U1", properties.getString("line_uid"))
        assertEquals("C1", properties.getString("line_channel_id"))
        assertTrue(properties.getBoolean("line_not_follower"))

        // Following neither account clears the LINE ids.
        sdk.handleDeepLink("demo://shop?aiq_id_line_not_follower=true&qg_not_follower=TRUE")
        flush(sdk) { uploads().last().getJSONObject("properties").getString("line_uid") == "" }
        assertEquals("", uploads().last().getJSONObject("properties").getString("line_channel_id"))
    }

    @Test
    fun resetKeepsKeysAndConfigAndClearsTheRest() {
        val sdk = start(app)
        // Waits until the first launch is recorded so the reset has launch state to clear.
        assertTrue(waitFor { settings.isFirstLaunchDone() })
        val clientId = SdkUtils.loadClientIdNumber(app)
        val users = received("aiqua", "user").size
        sdk.setCity("Osaka")
        sdk.logEvent("before_reset")

        sdk.resetSdk()
        // The keys, the secret, the recommendation URL and configFive all survive the reset.
        assertEquals(listOf("key", "secret", "$STUBS_URL/aiqua/recommendation", "demo-five"),
            settings.run { listOf(appKey, appSecret, recommendationUrl, configFive) })
        assertEquals("demo", SdkUtils.getPreferences(app).getString("appId", null))
        assertFalse(settings.isFirstLaunchDone())
        // A missing firstLaunchTime reads back as the default 0.
        assertEquals(0L, SdkUtils.getLongPreference(app, "firstLaunchTime", 0L))
        assertFalse(stored().any { it in listOf("first_app_launched", "app_launched", "before_reset") })
        // A new client id asks for the user data again.
        assertTrue(waitFor { received("aiqua", "user").size > users })
        // Compared with the client id read before the reset.
        assertNotEquals(clientId, received("aiqua", "user").last().getJSONObject("body").getLong("clientId"))

        // A new session after the reset: its upload must carry sdkVersion and a sessionId, but not
        // the city or the events from before the reset.
        sdk.resumeSession()
        assertTrue(waitFor { uploads().lastOrNull()?.getJSONObject("properties")?.has("sdkVersion") == true })
        assertFalse(uploads().last().getJSONObject("properties").has("city"))
        assertTrue(uploads().last().has("sessionId"))
        assertFalse("before_reset" in names())
    }

    @Test
    fun webBridgeLogsThePagesEvents() {
        val sdk = start(app)
        // The WebView is built on a set-up activity, so it has an activity context.
        val webView = WebView(Robolectric.buildActivity(Activity::class.java).setup().get())
        sdk.injectWebBridge(webView)
        assertTrue(webView.settings.javaScriptEnabled)
        // Fetches the object the SDK registered as aiqMobileSdk and calls it the way page
        // JavaScript would.
        val bridge = shadowOf(webView).getJavascriptInterface("aiqMobileSdk") as WebBridge
        // The parameters are passed as a JSON string.
        bridge.logEvent("page_viewed", """{"page": "top"}""")
        flush(sdk) { event("page_viewed") != null }
        assertEquals("top", event("page_viewed")!!.getJSONObject("parameters").getString("page"))
    }

    @Test
    fun crashIsReportedThenHandedOnAndSentNextLaunch() {
        val handedOn = ArrayList<Throwable>()
        // A default handler installed before start; the SDK's handler must pass crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        start(app)
        val crash = IllegalStateException("boom")
        // Calls the handler that is installed now, rather than really throwing on the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        // The same exception object reached the earlier handler exactly once.
        assertSame(crash, handedOn.single())

        // Reset as between processes; the report must come from what the first run kept, since it
        // is sent by the next start.
        AiquaStubs.reset(app)
        val sdk = start(app)
        flush(sdk) { event("qg_exception") != null }
        val report = event("qg_exception")!!.getJSONObject("parameters")
        assertEquals("boom", report.getString("message"))
        assertEquals(IllegalStateException::class.java.name, report.getString("exception"))
    }
}
