/*
 * End-to-end tests of in-app campaigns. Each test starts the SDK for app id "inapp" against the
 * stubs server, shows an activity and logs the event that triggers one campaign. It then checks
 * the views under the activity, the events stored locally and the campaigns kept in preferences.
 * The main looper only moves forward through after, and badge drags and bridge calls are fed in
 * the way the user and the page would make them.
 */
package aiqua

import aiqua.AiquaStubs.events
import aiqua.AiquaStubs.flush
import aiqua.AiquaStubs.start
import actions.CustomActionListener
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.InAppView
import com.minevel.aiqua.sdk.inapp.ui.BadgeContainer
import com.minevel.aiqua.sdk.inapp.ui.InAppView as HtmlView
import db.DbAdapter
import model.Campaign
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceRepository
import res.ViewIds
import support.STUBS_URL
import support.field
import support.received
import support.waitFor
import java.time.Duration

/** AiQua's in-app campaigns (app id "inapp" of stubs/data/aiqua) from the host's calls to their views. */
@RunWith(RobolectricTestRunner::class)
class InAppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Events stored before this test began are ignored by tracked.
     */
    private val since = System.currentTimeMillis()
    private lateinit var sdk: AiquaSdk

    @Before
    fun newProcess() = AiquaStubs.reset(app)

    /** A resumed activity with its window shown (left to the test by Robolectric on SDK 35). */
    private fun resumed(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
        it.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        after(0)
    }

    /** The host's start: an activity shown, then the SDK started for "inapp" and told of it. */
    private fun host(): Activity = resumed().also {
        sdk = start(app, "inapp")
        AiquaSdk.trackActivity(it)
    }

    /**
     * Moves the paused main looper's clock on by ms and runs every message due by then. Badge
     * delays and animations only progress through this call.
     */
    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Reads the local event database rather than the uploads, so no flush is needed.
     */
    private fun tracked(name: String) = DbAdapter.getInstance(app).getEventsSince(since).filter { it.name == name }.map { it.params!! }

    private fun stored() = JSONArray(PreferenceRepository(app).campaignIdentifier).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun stored(id: Long) = stored().single { it.getLong("notificationId") == id }

    /**
     * Pre-order walk: the view itself first, then each child's subtree in child order.
     */
    private fun tree(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> Activity.find(): T? = tree(window.decorView).filterIsInstance<T>().firstOrNull()

    /** The shown views under the campaign's host view, by class. */
    private fun Activity.shows() = find<InAppView>()?.let { v -> tree(v).drop(1).filter { it.isShown }.map { it.javaClass.simpleName } }

    /**
     * single fails unless the event was tracked exactly once since the test began.
     */
    private fun id(event: String) = tracked(event).single().getLong("notificationId")


    /** Touches the badge's centre, moves it to each point (in its layer, read in turn) and lets go. */
    private fun touch(layer: BadgeContainer, vararg to: () -> Pair<Float, Float>) {
        // Points are given in the layer and shifted by the view's position at the down, so a touch
        // with no points lands on the badge centre as a tap.
        val v = layer.getDraggableView()
        val (x0, y0) = v.x to v.y
        fun send(action: Int, p: Pair<Float, Float>) =
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.first - x0, p.second - y0, 0))
        var at = v.badgeView.run { x0 + left + width / 2f to y0 + top + height / 2f }
        send(MotionEvent.ACTION_DOWN, at)
        for (next in to) {
            at = next()
            send(MotionEvent.ACTION_MOVE, at)
            // Each move gets 50 ms of looper time, and the 300 ms after the release lets the snap
            // or close finish.
            after(50)
        }
        send(MotionEvent.ACTION_UP, at)
        after(300)
    }

    /** Calls [bridge] as the page's script would (Robolectric runs none). */
    private fun js(bridge: Any, method: String, vararg args: Any) {
        // Picks the first public method with that name by reflection, then gives the UI work it
        // posts 300 ms.
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
        after(300)
    }

    /**
     * Campaigns from the user data are stored at start and their media fetched. A control-group
     * campaign is then matched, and its history survives a fresh user data request.
     */
    @Test
    fun userDataCampaignsAreStoredWithTheirImagesAndKeepTheirHistory() {
        val activity = host()
        // The expired 1006 is dropped; the badge image and the creative's media are fetched once.
        assertEquals(listOf(1001L, 1002L, 1003L, 1004L, 1005L), stored().map { it.getLong("notificationId") })
        // takeLast(3) reads the three newest image requests, which are the ones this start made.
        assertEquals(listOf("inapp-badge.gif", "inapp-header.png", "inapp-body.png"),
            received("aiqua", "images").takeLast(3).map { it.getString("path").substringAfterLast('/') })
        assertEquals("""{"notificationId":1001,"messageNo":1}""", tracked("qg_inapp_received").first().toString())

        // A control-group campaign is recorded and tracked without a view.
        sdk.logEvent("coupon_viewed")
        after(0)
        // A control-group match shows nothing but still records a display.
        assertNull(activity.find<InAppView>())
        assertEquals(1005L, id("aiq_cg_received"))
        val history = stored(1005).getJSONArray("displayHistory").also { assertEquals(1, it.length()) }.toString()

        // The next update merges the stored history into the same campaign.
        sdk.refreshUserData(false, false, null)
        // The history string is unchanged: the update kept the one display, neither adding to it
        // nor resetting it.
        assertEquals(history, stored(1005).getJSONArray("displayHistory").toString())
    }

    /**
     * The broken image makes the whole update be left out, so the stored ids stay those from start
     * rather than 1005 and 1007.
     */
    @Test
    fun anUpdateWhoseImageFailsLeavesTheCampaignsAndTheirHistory() {
        host()
        val ids = stored().map { it.getLong("notificationId") }
        // An update whose second campaign's image is gone.
        val broken = JSONObject(stored(1001).toString()).put("notificationId", 1007).put("imageUrl", "$STUBS_URL/aiqua/images/gone.gif")
        InAppManager.obtain(app).handleInAppJson(JSONObject().put("inapp", JSONObject().put("campaigns", JSONArray(listOf(stored(1005), broken)))))
        // The next display saves the campaigns.
        sdk.logEvent("coupon_viewed")
        after(0)
        assertEquals(ids, stored().map { it.getLong("notificationId") })
        // The display that the event caused for 1005 is still recorded once.
        assertEquals(1, stored(1005).getJSONArray("displayHistory").length())
    }

    /**
     * A cart event whose parameters meet the floating badge's rules. The badge appears between 1.9
     * s and 2 s and its GIF plays. Taps toggle the message, a drop snaps the badge to an edge, and
     * a drop on the delete target closes it.
     */
    @Test
    fun floatingBadgeShowsAfterItsDelayPlaysAndIsToggledDraggedAndDropped() {
        val activity = host()
        sdk.logEventWithParams("cart_viewed", JSONObject().put("items", 2).put("currency", "JPY"))
        after(1900)
        assertNull(activity.find<InAppView>())
        // At 2 s in total the badge is shown, so its delay falls within these last 100 ms.
        after(100)
        // The GIF badge with its close button, the message right of it with its own.
        assertEquals(listOf("BadgeContainer", "BadgeContainerView", "MessageView", "CloseButton", "GifView",
            "CloseButton"), activity.shows())
        assertEquals(1001L, id("qg_inapp_displayed"))
        val badge = activity.find<BadgeContainer>()!!
        val view = badge.getDraggableView()
        val player = view.badgeView.field<Any>("player")
        assertTrue(waitFor { player.field<Any?>("drawable") != null })
        assertEquals(true, player.field<Any?>("running"))

        // A message click collapses it; the badge opens it again, then closes it (dismissed).
        view.findViewById<View>(ViewIds.MESSAGE_VIEW).performClick()
        after(300)
        assertEquals("shop://cart", tracked("qg_inapp_clicked").single().getString("clickAction"))
        touch(badge)
        touch(badge)
        // The first close comes from the message click, then one toggle from each tap.
        assertEquals(listOf("close", "open", "close"), tracked("qg_inapp_toggled").map { it.getString("action") })
        assertEquals(1, tracked("qg_inapp_dismissed").size)

        // Dropped right of the middle, the badge snaps to the right edge and is anchored there.
        touch(badge, { 300f to 100f })
        assertEquals("topRight", badge.campaign.anchor!!.position)
        // After the snap, the view sits exactly at the layer's right-edge x.
        assertEquals(badge.rightEdgeX, view.x)
        // Dropped on the delete target, the campaign closes; the GIF stops with its view.
        touch(badge, { 300f to 100f }, { badge.deleteButton.run { (left + right) / 2f to (top + bottom) / 2f } })
        assertNull(activity.find<InAppView>())
        assertEquals(1001L, id("qg_inapp_closed"))
        // The player read earlier stops running once its view is removed.
        assertEquals(false, player.field<Any?>("running"))
    }

    /**
     * An HTML campaign hosts its page in a WebView and opens only when the page has finished
     * loading. Its close button and the page's sendData collapse it to a badge, and a final
     * sendData closes it for good.
     */
    @Test
    fun htmlCampaignOpensOnLoadCollapsesAndClosesForGood() {
        val activity = host()
        sdk.logEventWithParams("article_read", JSONObject().put("minutes", 5))
        after(1000)
        // Before the page has loaded, only the host view is shown.
        assertEquals(listOf("InAppView"), activity.shows())
        val web = activity.find<WebView>()!!
        // Robolectric loads no page, so the client's callback is called by hand.
        shadowOf(web).webViewClient.onPageFinished(web, "")
        after(300)
        val open = listOf("InAppView", "View", "WebView", "CloseButton")
        val collapsed = listOf("InAppView", "BadgeContainer", "BadgeContainerView", "GifView")
        assertEquals(open, activity.shows())
        activity.find<InAppView>()!!.findViewById<View>(ViewIds.closeButton).performClick()
        after(300)
        assertEquals(collapsed, activity.shows())
        touch(activity.find<BadgeContainer>()!!)
        assertEquals(open, activity.shows())

        // An event alone, then at once the page's link: the view collapses, its event and the deep
        // link are tracked, and each dismissal is uploaded with its own deep link.
        val bridge = shadowOf(web).getJavascriptInterface("aiqMobileSdk")
        // Called without after, so the second sendData runs before the looper handles the work the
        // first one posted.
        bridge.javaClass.methods.first { it.name == "sendData" }.invoke(bridge, "", "sale_seen", false, false)
        js(bridge, "sendData", "shop://sale", "sale_opened", false, false)
        assertEquals(collapsed, activity.shows())
        assertEquals(1002L, id("sale_opened"))
        // There is one dismissal per sendData: the first with an empty deep link, the second with
        // the link.
        assertEquals(listOf("", "shop://sale"), tracked("qg_inapp_dismissed").map { it.getString("deepLink") })
        val dismissed = { events().filter { it.getString("eventName") == "qg_inapp_dismissed" } }
        // flush repeats until both dismissals are in the uploads, whichever batches carry them.
        flush(sdk) { dismissed().size == 2 }
        assertEquals(listOf("", "shop://sale"), dismissed().map { it.getJSONObject("parameters").getString("deepLink") })
        // Four toggles even though sendData was called twice, so only one of those calls added a
        // close.
        assertEquals(listOf("open", "close", "open", "close"), tracked("qg_inapp_toggled").map { it.getString("action") })

        // Its "don't show again" closes the campaign for good.
        touch(activity.find<BadgeContainer>()!!)
        // With the last argument true, the campaign closes for good; both strings are empty.
        js(bridge, "sendData", "", "", false, true)
        assertNull(activity.find<InAppView>())
        assertTrue(stored(1002).getBoolean("closePermanent"))
        // Other parameters for the same event, and the closed campaign must still not show.
        sdk.logEventWithParams("article_read", JSONObject().put("category", "sale"))
        after(1000)
        assertNull(activity.find<InAppView>())
    }

    /**
     * Built directly with dismissOnClose set. Only the view without keepOpen reports onDismiss
     * when its close button is clicked after the page has opened it.
     */
    @Test
    fun htmlViewClosedByTheUserIsDismissedWhenItsCampaignDismissesOnCloseUnlessKeptOpen() {
        val dismissed = ArrayList<Boolean>()
        for (keepOpen in listOf(false, true)) {
            // typeCode 5 with expanded set and a badge image, built once with keepOpen false and
            // once with true.
            val campaign = Campaign.fromJson(JSONObject().put("notificationId", 1).put("typeCode", 5)
                .put("dismissOnClose", true).put("keepOpen", keepOpen).put("expanded", true).put("imageUrl", "$STUBS_URL/aiqua/images/inapp-badge.gif"))
            val view = HtmlView(app, campaign, object : CustomActionListener {
                override fun onDismiss() { dismissed.add(keepOpen) }
            }, true)
            // Its page loads and opens it; the user closes it.
            val web = view.findViewById<WebView>(ViewIds.webView)
            shadowOf(web).webViewClient.onPageFinished(web, "")
            view.findViewById<View>(ViewIds.closeButton).performClick()
        }
        assertEquals(listOf(false), dismissed)
    }

    /**
     * The expandable badge loads a bundled page and gets its creative injected after load. It then
     * answers the page's Android bridge calls for load, close and its action button.
     */
    @Test
    fun expandableBadgeShowsItsCreativeAndActs() {
        val activity = host()
        sdk.logEvent("product_viewed")
        after(0)
        val web = activity.find<WebView>()!!
        assertEquals("file:///android_asset/layout_small.html", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // After the page finishes, the creative is passed to the page's setUpCreative as an
        // encoded string.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:setUpCreative(\"eyJsYXlvdXQi"))
        // Nothing beneath the badge view shows until the page reports that it has loaded.
        assertEquals(listOf("ExpandableBadgeView"), activity.shows())

        val bridge = shadowOf(web).getJavascriptInterface("Android")
        js(bridge, "onPageLoaded")
        val open = listOf("ExpandableBadgeView", "View", "WebView")
        assertEquals(open, activity.shows())
        js(bridge, "onClose")
        assertEquals(listOf("ExpandableBadgeView", "BadgeContainer", "BadgeContainerView", "GifView"), activity.shows())
        touch(activity.find<BadgeContainer>()!!)
        assertEquals(open, activity.shows())

        // Its action button: the click and the button's event with the creative's payload; it closes.
        js(bridge, "onActionButtonClicked", 0)
        // actionIndex is 1 for the button at index 0, and the button text comes from the creative.
        assertEquals("""{"notificationId":1003,"actionIndex":1,"callToActionText":"Claim coupon"}""",
            tracked("qg_inapp_clicked").single().toString())
        // The button's own event carries the creative's payload.
        assertEquals("SPRING10", tracked("coupon_claimed").single().getString("coupon"))
        assertNull(activity.find<InAppView>())
        assertEquals(1003L, id("qg_inapp_closed"))
    }

    /**
     * A creative-studio campaign loads its interaction script from the remote config's host over
     * https. It stays hidden until the interaction starts and then follows the interaction's
     * events. It fails after a 10 s timeout, or at once when no host is configured.
     */
    @Test
    fun creativeStudioLoadsItsInteractionAndFollowsItsEvents() {
        val activity = host()
        sdk.logEvent("quiz_opened")
        after(0)
        val web = activity.find<WebView>()!!
        // The base URL is the stubs URL switched to https, followed by the cstudio path.
        val host = STUBS_URL.replace("http://", "https://") + "/aiqua/cstudio"
        assertEquals(host, shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        // The script URL names the interaction id and carries an aiq_v query.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("$host/id/quiz-42/live.js?aiq_v="))
        // Hidden and not counted as displayed until the interaction starts.
        assertEquals(listOf("InAppCreativeView"), activity.shows())
        assertEquals(0, tracked("qg_inapp_displayed").size)

        val bridge = shadowOf(web).getJavascriptInterface("Android")
        // Sends an interaction event with the given type for quiz-42, plus any extra fields.
        fun event(type: String, more: String = "") =
            js(bridge, "onGiosgInteractionEvent", """{"type": "interactiondesigner:$type", "interactionId": "quiz-42"$more}""")
        event("start")
        assertEquals(listOf("InAppCreativeView", "View", "CreativeStudioWebView"), activity.shows())
        assertEquals(1004L, id("qg_inapp_displayed"))
        event("click", """, "elementLabel": "Shop now", "urlActions": [{"type": "OpenTab", "targetUrl": "https://shop.example/"}]""")
        // The click is tracked with the element's label as its call-to-action text.
        assertEquals("Shop now", tracked("qg_inapp_clicked").single().getString("callToActionText"))
        event("formdata")
        assertEquals("creativeStudio", tracked("qg_inapp_lead_gen").single().getString("leadType"))
        event("exit")
        assertNull(activity.find<InAppView>())
        assertEquals(1, tracked("qg_inapp_closed").size)

        // Shown again, it gives up when the interaction does not start within 10 s.
        sdk.logEvent("quiz_opened")
        after(10_000)
        assertNull(activity.find<InAppView>())
        // single works because this timeout is the only failure so far.
        assertEquals("giosg_timed_out", tracked("qg_inapp_failed").single().getString("reason"))

        // Without the remote config's creative-studio host it fails at once.
        PreferenceRepository(app).configOne = null
        sdk.logEvent("quiz_opened")
        after(0)
        assertNull(activity.find<InAppView>())
        // last is used because the timeout's failure is already stored ahead of this one.
        assertEquals("missing_cstudio_endpoint", tracked("qg_inapp_failed").last().getString("reason"))
    }

    /**
     * A shown badge moves to the next resumed activity at the same top margin and is not counted
     * as a new display; hideInAppCampaigns then removes it.
     */
    @Test
    fun shownCampaignMovesToTheNextResumedActivityUntilHidden() {
        val first = host()
        sdk.logEventWithParams("cart_viewed", JSONObject().put("items", 2).put("currency", "JPY"))
        after(2000)
        val badge = first.find<BadgeContainer>()!!
        val second = resumed()
        // The first activity no longer holds the badge once the second one resumes.
        assertNull(first.find<InAppView>())
        assertEquals(badge.topMargin, second.find<BadgeContainer>()!!.topMargin)
        // A re-show is neither recorded nor tracked again.
        assertEquals(1, tracked("qg_inapp_displayed").size)
        assertEquals(1, stored(1001).getJSONArray("displayHistory").length())

        // Hiding removes it from the activity that is showing it now.
        sdk.hideInAppCampaigns()
        assertNull(second.find<InAppView>())
    }
}
