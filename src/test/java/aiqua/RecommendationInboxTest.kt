/*
 * Exercises recommendation requests, the impression and click events they produce, and the inbox,
 * against the stub server's data for app id recshop. Callbacks deliver replies into a concurrent
 * list that the tests poll by size. startOffline sets the server URL meta-data to an address
 * nothing answers on before init. That shows what the SDK does with no config, or with only what
 * an earlier run kept. Each test first resets the stubs and empties InboxManager, which is used
 * without an instance and so would otherwise keep messages between tests.
 */
package aiqua

import aiqua.AiquaStubs.event
import aiqua.AiquaStubs.events
import aiqua.AiquaStubs.flush
import aiqua.AiquaStubs.start
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.SdkUtils
import core.InboxManager
import core.RecommendationListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import support.received
import support.waitFor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * AiQua's recommendations and inbox from the host's calls, against the backend's stand-in with the
 * data of app id "recshop" (stubs/data/aiqua/recshop/).
 */
@RunWith(RobolectricTestRunner::class)
class RecommendationInboxTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written by the callbacks and read by the polling test, hence a concurrent list.
     */
    private val replies = CopyOnWriteArrayList<JSONObject>()

    /**
     * The item ids of a reply in order, for example tote-1 and tote-2 for the popular request
     * below.
     */
    private fun ids(reply: JSONObject) =
        reply.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
    /**
     * The parameters of every uploaded event with that name, in upload order.
     */
    private fun named(name: String) =
        events().filter { it.getString("eventName") == name }.map { it.getJSONObject("parameters") }
    /**
     * Sorted so that comparisons don't depend on the inbox's own order.
     */
    private fun inbox() = InboxManager.getMessages().map { it.campaign.notificationId }.sorted()

    /** The host's start while the backend can't be reached (nothing listens on port 1). */
    private fun startOffline(): AiquaSdk {
        // Changed before init so the SDK starts with this unreachable server URL.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("aiqua_server_url", "http://127.0.0.1:1")
        AiquaSdk.init(app)
        AiquaSdk.initializeWithConfig(app, "key", "secret", APP, "sender")
        return AiquaSdk.getInstance(app)
    }

    @Before
    fun newProcess() {
        AiquaStubs.reset(app)
        InboxManager.clear()
    }

    @Test
    fun recommendationsReachTheStubAndTheCallbackAndLogImpressions() {
        val sdk = start(app, APP)
        sdk.getRecommendation("popular", JSONObject().put("limit", 2)) { replies.add(it) }
        val natural = JSONObject().put("color", "natural")
        sdk.getRecommendationWithScenarioId("similar", "tote-1", natural) { replies.add(it) }
        assertTrue(waitFor { replies.size == 2 })
        // The last two recommendation requests are the two made above, in call order.
        val sent = received("aiqua", "recommendation").takeLast(2).map { it.getJSONObject("body") }
        assertEquals(listOf(APP, APP), sent.map { it.getString("appId") })
        assertEquals(SdkUtils.loadClientIdNumber(app), sent[0].getLong("clientId"))
        assertEquals(listOf("popular", "similar"), sent.map { it.getString("scenarioId") })
        // optString yields an empty string when getRecommendation sent no productId.
        assertEquals(listOf("", "tote-1"), sent.map { it.optString("productId") })
        assertEquals("natural", sent[1].getJSONObject("params").getString("color"))
        assertEquals(listOf(listOf("tote-1", "tote-2"), listOf("pack-1")), replies.map { ids(it) })

        // One impression for each reply that has items.
        flush(sdk) { named("recommendation_impression").size == 2 }
        val impressions = named("recommendation_impression")
        // Each impression copies its reply's scenarioId, modelId and recId into snake_case keys,
        // in reply order.
        assertEquals(replies.map { r -> listOf("scenarioId", "modelId", "recId").map { r.getString(it) } },
            impressions.map { p -> listOf("scenario_id", "model_id", "recommendation_id").map { p.getString(it) } })
    }

    @Test
    fun recommendationBeforeTheSdkHasItsUrlOnlyWarns() {
        val sdk = startOffline()
        // A lambda, so each call reads the log again.
        val warnings = { ShadowLog.getLogsForTag("Minevel").map { it.msg } }
        // The SDK logs this while it has no recommendation URL; waiting for it ensures the request
        // below runs in that state.
        assertTrue(waitFor { "recommendation url is invalid" in warnings() })
        val asked = received("aiqua", "recommendation").size
        sdk.getRecommendationWithScenarioId("popular", null, null) { replies.add(it) }
        assertTrue(warnings().last().startsWith("getRecommendationWithScenarioId() called while"))
        // No request reached the server and the callback never ran.
        assertEquals(asked, received("aiqua", "recommendation").size)
        assertTrue(replies.isEmpty())
    }

    @Test
    fun clickOnARecommendedItemIsLoggedOnlyWithValidArguments() {
        val sdk = start(app, APP)
        sdk.getRecommendationWithScenarioId("similar", "tote-2", null) { replies.add(it) }
        assertTrue(waitFor { replies.size == 1 })
        val reply = replies[0]
        val scenario = reply.getString("scenarioId")
        val model = reply.getLong("modelId")
        val item = ids(reply)[0]
        val rec = reply.getString("recId")
        // Each of the first four calls has one bad argument: a zero model id, a blank scenario, a
        // null item or an empty rec id. Only the fifth call is logged.
        sdk.logRecommendationClick(scenario, 0L, item, rec)
        sdk.logRecommendationClick(" ", model, item, rec)
        sdk.logRecommendationClick(scenario, model, null, rec)
        sdk.logRecommendationClick(scenario, model, item, "")
        sdk.logRecommendationClick(scenario, model, item, rec)
        flush(sdk) { event("recommendation_clicked") != null }
        val keys = listOf("scenario_id", "model_id", "product_id", "recommendation_id")
        // Exactly one click event, carrying model id 102 from the reply.
        assertEquals(listOf(listOf("similar", 102, "tote-1", rec)),
            named("recommendation_clicked").map { p -> keys.map { p.get(it) } })
    }

    @Test
    fun requestRecommendationSetsTheListenerThatTheClientGives() {
        val sdk = start(app, APP)
        // A listener with no overrides is enough, since only its identity is checked.
        val listener = object : RecommendationListener {}
        sdk.requestRecommendation(listener)
        assertSame(listener, sdk.getRecommendationClient())
        // getInstance returns the same SDK, so it reports the same listener.
        assertSame(listener, AiquaSdk.getInstance(app).getRecommendationClient())
    }

    @Test
    fun inboxIsSavedLoadedAgainInTheNextProcessAndClearedByReset() {
        start(app, APP)
        val saved = inbox()
        // start fills the inbox up to its cap.
        assertEquals(InboxManager.MAX_SIZE, saved.size)

        // The next process, offline: the inbox saved before is loaded again.
        AiquaStubs.reset(app)
        InboxManager.clear()
        val sdk = startOffline()
        // Loaded from what the first run saved, since the server can't be reached.
        assertTrue(waitFor { inbox() == saved })
        sdk.resetSdk()
        assertEquals(emptyList<Long>(), inbox())
    }

    @Test
    fun impressionOnlyForItemsOrNoRec() {
        val sdk = start(app, APP)
        // No other kitchen product: "no_rec". An unknown scenario: no items and no "no_rec".
        sdk.getRecommendationWithScenarioId("similar", "mug-1", null) { replies.add(it) }
        sdk.getRecommendation("trending", null) { replies.add(it) }
        assertTrue(waitFor { replies.size == 2 })
        // An empty result marked no_rec still counts for an impression; one with an empty expType
        // does not.
        assertEquals(listOf("no_rec", ""), replies.map { it.optString("expType") })
        assertEquals(listOf(0, 0), replies.map { it.getJSONArray("items").length() })
        sdk.logEvent("marker")
        flush(sdk) { event("marker") != null }
        // Only the no_rec reply produced an impression.
        assertEquals(listOf("similar"), named("recommendation_impression").map { it.getString("scenario_id") })
    }

    @Test
    fun inboxKeepsCampaignsInsideTheirWindowUpToMaxSize() {
        start(app, APP)
        // 900 has ended and 999 not begun; 921 comes once 20 are kept; 902's second message replaces its first.
        assertEquals((901L..920L).toList(), inbox())
        // single also proves that 902 appears only once.
        val note2 = InboxManager.getMessages().single { it.campaign.notificationId == 902L }.campaign
        assertEquals("Inbox note 2, revised", note2.message)
    }

    private companion object {
        const val APP = "recshop"
    }
}
