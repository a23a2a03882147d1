/*
 * Runs CymeNia without a network: configure, page logging through startLogging and stopLogging,
 * campaigns pushed through onReceive, the badge shown on the activity, and the console activity.
 * Server data is written straight into cacheStorage under the keys the fetches use. Private state
 * such as pageTypes and behaviorLogger is read by reflection through field. configure replaces the
 * default uncaught exception handler, so every test puts the saved one back.
 */
package cymenia

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.parsing.parseJson
import app.util.dpToPx
import com.minevel.cymenia.console.ConsoleActivity
import cymenia.badge.BadgeView
import cymenia.campaign.CampaignAttributes
import cymenia.campaign.CymeNiaCampaign
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.badges
import support.field
import java.io.StringReader
import java.time.Duration

/** The jobs that run without a server, through CymeNia as configure() joins it. */
@RunWith(RobolectricTestRunner::class)
class CymeNiaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Saved before newCymeNia and configure run, so restoreHandler can put it back.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val cymeNia = newCymeNia()
    /**
     * Built on first use, so tests that never touch it create no activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val cache get() = cymeNia.cacheStorage
    /**
     * Null while no page is being logged, as the stop and consent tests show.
     */
    private val pageTypes get() = cymeNia.field<List<PageType>?>("pageTypes")

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    private fun attributes() = parseJson(StringReader(ATTRIBUTES_JSON), CampaignAttributes::class)

    /** Config and creative cached as the fetches store them, then the server's push on a native page. */
    private fun showCampaign(template: String = "timesale_ver5_app"): BadgeView {
        cymeNia.configure(app, "key1")
        cache.putString("cymeNiaConfig", configJson(template))
        cache.putString("cymeNiaCampaign", CREATIVE_JSON)
        cymeNia.startLogging(activity, PageAttributes())
        cymeNia.onReceive(attributes())
        // Runs the tasks posted to the main looper, where the badge is added to the activity.
        idle()
        return activity.badges().single()
    }

    @Test
    fun configureTakesOverCrashesAndStartsCollecting() {
        cymeNia.configure(app, "key1")
        // configure installs CrashReporter as the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashReporter)
        cymeNia.startLogging(activity, PageAttributes())
        // With no page flag set, the page type is Other.
        assertEquals(listOf(PageType.Other), pageTypes)
    }

    @Test
    fun nativePageTypesAndTouches() {
        cymeNia.configure(app, "key1")
        val flags = listOf<PageAttributes.() -> Unit>(
            { isHomePage = true }, { isCategoryPage = true }, { isProductPage = true },
            { isWishListPage = true }, { isShoppingCartPage = true }, { isPurchaseCompletionPage = true })
        // Types in flag order; the home flag also gives Other.
        val types = listOf(PageType.Other, PageType.Category, PageType.Product, PageType.WishList,
            PageType.ShoppingCart, PageType.PurchaseCompletion)
        flags.zip(types).forEach { (flag, type) ->
            cymeNia.startLogging(activity, PageAttributes().apply { flag(); currency = "JPY"; price = 9f })
            assertEquals(listOf(type), pageTypes)
        }
        // A product page with a currency but no price throws NullPointerException.
        assertThrows(NullPointerException::class.java) {
            cymeNia.startLogging(activity, PageAttributes().apply { isProductPage = true; currency = "JPY" })
        }
        val root = View(activity)
        // Logging with a root view makes touches on that view recorded.
        cymeNia.startLogging(activity, root, PageAttributes())
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0))
        val logger = cymeNia.field<BehaviorLogger>("behaviorLogger")
        // The touch is queued in pendingBehaviors as a JSON array string.
        val entry = JSONArray(logger.field<JSONArray>("pendingBehaviors").getString(0))
        logger.stopFlushTimer()
        // Elements 1 to 4 are a JSON object marking a touch, the visibility, then the x and y
        // given to the event.
        assertEquals("""{"touch_event":true}|visible|12|34""", (1..4).joinToString("|") { entry.get(it).toString() })
    }

    @Test
    fun campaignFromServerIsShownAsBadgeAndRedeemingRestartsIt() {
        val badge = showCampaign()
        assertEquals(View.VISIBLE, badge.visibility)
        // The default template fills the width.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, badge.layoutParams.width)
        assertEquals(OfferState.ShownState, cache.campaignState)
        // Showing the campaign moves it to ShownState and stores the attributes, including
        // campaignId 7.
        assertTrue(cache.getString("cymeNiaCampaignAttributes")!!.contains("\"campaignId\": 7"))
        assertTrue(shadowOf(badge.getChildAt(0) as WebView).lastLoadDataWithBaseURL.data.contains("OFFER"))
        val endTime = CymeNiaCampaign.create(cache)!!.offerEndTime
        // The end time is about one minute from now, within 5 s.
        assertEquals(System.currentTimeMillis() + 60000.0, endTime.toDouble(), 5000.0)
        // Redeeming returns to ReadyState and hides the badge.
        cymeNia.log(Action.DidRedeemCoupon)
        assertEquals(OfferState.ReadyState, cache.campaignState)
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun badgeReportsTapsAndLookAndTimesOut() {
        val badge = showCampaign("bannar_and_link_app")
        (badge.getChildAt(1) as Button).performClick()
        // The second child, a Button, collapsed the badge to 160 dp. A click on the badge then
        // broadcasts cymenia_offer_tapped with element_id 3 and returns it to full width.
        assertEquals(dpToPx(160), badge.layoutParams.width)
        badge.performClick()
        val tap = shadowOf(app).broadcastIntents.single { it.action == "cymenia_offer_tapped" }
        assertEquals(3, tap.getIntExtra("element_id", 0))
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, badge.layoutParams.width)
        // Advancing past the one-minute end time returns the campaign to ReadyState and hides the
        // badge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(OfferState.ReadyState, cache.campaignState)
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun offerCountDownAndSessionExtendTimes() {
        cymeNia.configure(app, "key1")
        cache.putString("cymeNiaConfig", configJson())
        cache.putString("cymeNiaCampaign", CREATIVE_JSON)
        cache.putString("cymeNiaCampaignAttributes", ATTRIBUTES_JSON)
        // A count-down of 5 gives an end time 5000 ms from now.
        cymeNia.setOfferCountDownTime(5)
        cymeNia.startLogging(activity, PageAttributes())
        cymeNia.onReceive(attributes())
        idle()
        val now = System.currentTimeMillis().toDouble()
        assertEquals(now + 5000, CymeNiaCampaign.create(cache)!!.offerEndTime.toDouble(), 2000.0)
        cache.putString("cymeNiaUsid", "usid-1")
        // 36000 sets the expiry of cymeNiaUsid to now plus 36000000 ms. The expiry is kept in the
        // app_cache_storage preferences under the key with .expiresAt appended.
        cymeNia.setSessionExtendTime(36000)
        val expiry = app.getSharedPreferences("app_cache_storage", 0).getLong("cymeNiaUsid.expiresAt", 0)
        assertEquals(now + 36000_000, expiry.toDouble(), 5000.0)
    }

    @Test
    fun stopLoggingAndResets() {
        showCampaign()
        val webView = WebView(activity).apply { settings.javaScriptEnabled = true; settings.domStorageEnabled = true }
        cymeNia.startLogging(activity, webView)
        // Stopping another activity leaves the current page set to this activity's hash code.
        cymeNia.stopLogging(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(activity.hashCode(), cache.getInt("cymeNiaCurrentPage"))
        // A campaign from the socket's thread, whose posted task runs only after the page stopped.
        Thread { cymeNia.onReceive(attributes()) }.apply { start(); join() }
        cymeNia.stopLogging(activity)
        idle()
        // -1 marks no current page. pageTypes is cleared, and the late campaign leaves the badge
        // hidden.
        assertEquals(-1, cache.getInt("cymeNiaCurrentPage"))
        assertNull(pageTypes)
        assertEquals(View.GONE, activity.badges().single().visibility)

        cache.putString("cymeNiaUsid", "usid-1")
        cymeNia.startLogging(activity, PageAttributes())
        // resetSessionState drops the session id and returns the campaign to IdleState.
        cymeNia.resetSessionState()
        assertNull(cache.getString("cymeNiaUsid"))
        assertEquals(OfferState.IdleState, cache.campaignState)
        cymeNia.clearAttributes()
        assertNull(cache.getString("cymeNiaCampaignAttributes"))
        cymeNia.resetCampaignManager()
        cymeNia.onReceive(attributes())
        idle()
        // After resetCampaignManager a new push adds and shows a second badge, while the first
        // stays hidden.
        assertEquals(listOf(View.GONE, View.VISIBLE), activity.badges().map { it.visibility })
    }

    @Test
    fun consentFromManifestThenSetting() {
        // apr_data_collection set to false in the manifest meta-data turns collection off at
        // configure, so startLogging records no page.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putBoolean("apr_data_collection", false) }
        cymeNia.configure(app, "key1")
        cymeNia.startLogging(activity, PageAttributes())
        assertNull(pageTypes)
        // Turning collection on in code takes precedence over the manifest value.
        cymeNia.setDataCollection(true)
        cymeNia.startLogging(activity, PageAttributes())
        assertNotNull(pageTypes)
        // A new instance configured afterwards also collects, so the setting outlives the instance
        // that made it.
        val again = newCymeNia().apply { configure(app, "key1") }
        again.startLogging(activity, PageAttributes())
        assertNotNull(again.field<Any?>("pageTypes"))
        again.setDataCollection(false)
        assertEquals(false, again.cacheStorage.getBoolean("aprDataCollection"))
    }

    @Test
    fun visibilityIsQueuedThenFlushedWhenHidden() {
        cymeNia.configure(app, "key1")
        val pending = { cymeNia.field<BehaviorLogger>("behaviorLogger").field<JSONArray>("pendingBehaviors") }
        val controller = Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        // Nothing is queued while the activity goes to the background.
        assertEquals(0, pending().length())
        controller.restart()
        // restart queues one entry; its element 2 is the visibility.
        assertEquals("visible", JSONArray(pending().getString(0)).getString(2))
        controller.stop()
        // Stopping again flushes the queue.
        assertEquals(0, pending().length())
    }

    @Test
    fun consoleShowsStoredIdentifiersAndClears() {
        cymeNia.configure(app, "key1")
        // A time to live of 100 keeps the uuid readable for the whole test.
        cache.putString("cymeNiaUuid", "uuid-1", 100)
        val console = Robolectric.buildActivity(ConsoleActivity::class.java).setup().get()
        console.findViewById<View>(R.id.console_button).performClick()
        // Idling lets the console's fragment show the stored identifiers.
        idle()
        val text = { id: Int -> console.findViewById<TextView>(id).text.toString() }
        // Identifiers that were never stored read as unknown.
        assertEquals(listOf("uuid-1", "unknown", "unknown"), listOf(text(R.id.uuid_text), text(R.id.usid_text), text(R.id.sid_text)))
        console.findViewById<View>(R.id.clear_button).performClick()
        // Clear removes the stored uuid.
        assertEquals("unknown", text(R.id.uuid_text))
        // A second console on top: each Back takes one off, and only then leaves the screen.
        console.findViewById<View>(R.id.console_button).performClick()
        idle()
        console.onBackPressed()
        idle()
        assertEquals(1, console.fragmentManager.backStackEntryCount)
        console.onBackPressed()
        idle()
        assertEquals(0, console.fragmentManager.backStackEntryCount)
        assertFalse(console.isFinishing)
        console.onBackPressed()
        // Back finishes the activity only once the back stack is empty.
        assertTrue(console.isFinishing)
    }
}
