/*
 * Checks the pure rules behind the SDK's jobs, without any server: each strategy's offer-state
 * transitions, sample and control-group membership, how a campaign reads its timeout and exit
 * pages from its config variables, the three-minute window for pushed campaigns, and parsing of
 * page init data and server events. Campaigns come from the TestSupport JSON through campaign().
 */
package cymenia

import android.app.Activity
import app.json.toJsonString
import app.parsing.parseJson
import com.minevel.CymeNia
import cymenia.OfferState.*
import cymenia.PageType.*
import cymenia.campaign.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.StringReader

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each page type is wrapped in its own one-element list, because nextState takes a list of the
     * page's types. The order is Primary, Secondary, Tertiary, Other, so pages[2] is Tertiary and
     * pages[3] is Other.
     */
    private val pages = listOf(PrimaryPageType, SecondaryPageType, TertiaryPageType, Other).map { arrayListOf<PageType>(it) }

    private fun campaign(config: String = configJson(), id: String = "7"): CymeNiaCampaign {
        // getValue throws if the map has no entry for id, so a config string must contain the
        // campaign it is asked for. The attributes always come from ATTRIBUTES_JSON, and the
        // creative is empty.
        val configs = parseJson(StringReader(config), CampaignConfigMap::class).getConfigs()
        return CymeNiaCampaign(CymeNiaCacheStorage(app), parseJson(StringReader(ATTRIBUTES_JSON), CampaignAttributes::class),
            configs.getValue(id), CampaignCreative())
    }

    @Test
    fun offerStateTableAndNextState() {
        // Each row gives, for one current state, the next state on a page of each type in the
        // order of pages. For example, PendingState becomes ActiveState on a Secondary page and
        // ShownState on an Other page.
        val table = mapOf(
            IdleState to listOf(IdleState, ReadyState, ReadyState, IdleState),
            ReadyState to listOf(ReadyState, ReadyState, ReadyState, ReadyState),
            PendingState to listOf(ActiveState, ActiveState, ReadyState, ShownState),
            ActiveState to listOf(ExpiredState, ExpiredState, ReadyState, ExpiredState),
            ShownState to listOf(ActiveState, ActiveState, ReadyState, ShownState),
            ExpiredState to listOf(ExpiredState, ExpiredState, ReadyState, ExpiredState),
            DismissedState to listOf(DismissedState, ReadyState, ReadyState, PendingState),
            ClosedState to listOf(ReadyState, ReadyState, ReadyState, ReadyState))
        table.forEach { (state, next) -> assertEquals(next, pages.map { StandardStrategy().nextState(state, it) }) }
        // With two page types, the result is ActiveState, which matches the Primary column of the
        // PendingState row rather than Tertiary's ReadyState.
        assertEquals(ActiveState, StandardStrategy().nextState(PendingState, arrayListOf(TertiaryPageType, PrimaryPageType)))
        // An offer-only campaign steps past the present view's states, or stays where it is.
        assertEquals(PendingState, OneStepStrategy().nextState(PendingState, pages[0]))
        // ActiveState on a Tertiary page steps to ReadyState, and PendingState on an Other page
        // steps to ShownState.
        assertEquals(ReadyState, OneStepStrategy().nextState(ActiveState, pages[2]))
        assertEquals(ShownState, OneStepStrategy().nextState(PendingState, pages[3]))
        assertEquals(ShownState, OfferState.parse(ShownState.getName()))
        // A name that no state has parses to ClosedState instead of failing.
        assertEquals(ClosedState, OfferState.parse("no such state"))
    }

    @Test
    fun sampleMembershipAndControlGroup() {
        val campaign = campaign()
        // With both first arguments 1, the draw 30 is in the sample and 31 is not.
        assertTrue(campaign.isInSample(1, 1, 30))
        assertFalse(campaign.isInSample(1, 1, 31))
        // Over the 100 draws 0..99, a second argument of 10 admits exactly 10 of them, and 100
        // admits all of them.
        assertEquals(10, (0..99).count { campaign.isInSample(5, 10, it) })
        assertTrue((0..99).all { campaign.isInSample(5, 100, it) })
        assertFalse(campaign.isEnabled())
        val control = """{"configs":{"1":{"campaignControlPercent":1,"campaignId":1,"templateType":"timesale_ver5_app"}}}"""
        // The draw is stored under cymeNiaAppRdNum before the campaign is built. With
        // campaignControlPercent 1, it shows the same boundary as the direct calls: 30 is in and
        // 31 is out.
        CymeNiaCacheStorage(app).putInt("cymeNiaAppRdNum", 30)
        assertTrue(campaign(control, "1").isEnabled())
        CymeNiaCacheStorage(app).putInt("cymeNiaAppRdNum", 31)
        assertFalse(campaign(control, "1").isEnabled())
    }

    @Test
    fun campaignTakesItsTimeoutAndExitPagesFromItsVariables() {
        assertEquals(60000L, campaign().timeout)
        assertEquals(setOf(PurchaseCompletion), campaign().exitPageTypes)
        val noTimeout = """{"configs":{"7":{"campaignId":7,"templateType":"","variables":{}}}}"""
        // Without the timeout variable, the timeout falls back to two hours (7,200,000 ms), and an
        // empty templateType yields no strategy.
        assertEquals(2 * 60 * 60 * 1000L, campaign(noTimeout).timeout)
        assertNull(campaign(noTimeout).createStrategy())
        val noVariables = campaign("""{"configs":{"7":{"campaignId":7,"templateType":""}}}""")
        assertEquals(2 * 60 * 60 * 1000L, noVariables.timeout)
        assertEquals(emptySet<PageType>(), noVariables.exitPageTypes)
        assertEquals(setOf(noVariables.campaignConfig), setOf(noVariables.campaignConfig))
    }

    @Test
    fun campaignsOnlyWithinThreeMinutesOfThePageStart() {
        // The timer returns this variable, so the test moves the clock by assigning to it.
        var now = 1000L
        val cymeNia = CymeNia(object : SystemTimer() { override fun now() = now }).apply { configure(app, "key1") }
        cymeNia.startLogging(Robolectric.buildActivity(Activity::class.java).setup().get(), PageAttributes())
        val attributes = { parseJson(StringReader(ATTRIBUTES_JSON), CampaignAttributes::class) }
        // 181001 is 180001 ms after the page start at 1000, one millisecond past three minutes, so
        // the attributes are not cached. Exactly 180000 ms after the start is still accepted.
        now = 181001
        cymeNia.onReceive(attributes())
        // Runs the main-looper work that onReceive posted before the cache is read.
        idle()
        assertNull(cymeNia.cacheStorage.getString("cymeNiaCampaignAttributes"))
        now = 181000
        cymeNia.onReceive(attributes())
        idle()
        assertNotNull(cymeNia.cacheStorage.getString("cymeNiaCampaignAttributes"))
    }

    @Test
    fun initDataFromThePageAndAsSent() {
        val data = InitData.parse("""{"uuid":"u1","page_types":["primarypagetype","top"],"is_login":true,"item_price":2.5}""")
        // A known name maps to its page type, and any other name, such as top, becomes a
        // CustomPageType that carries it.
        assertEquals(listOf(PrimaryPageType, CustomPageType("top")), data.pageTypes)
        // An absent usid or sid reads as an empty string, while an absent cart_price reads as
        // null.
        assertEquals(listOf("u1", "", ""), listOf(data.uuid, data.usid, data.sid))
        assertEquals(true, data.loggedIn)
        assertEquals(2.5f, data.itemPrice)
        assertNull(data.cartPrice)
        val sent = JSONObject(toJsonString(data))
        assertEquals("""["primarypagetype","top"]""", sent.getJSONArray("pageTypes").toString())
    }

    @Test
    fun serverEventsFromThePage() {
        // The id is optional, and data keeps its JSON type: object, array, string, or null when
        // absent.
        val withId = ServerEvent.parse("""{"id":"9","event":"e","data":{"a":1}}""")!!
        assertEquals("9", withId.id)
        assertEquals(1, (withId.data as JSONObject).getInt("a"))
        val withoutId = ServerEvent.parse("""{"event":"e","data":[1]}""")!!
        assertNull(withoutId.id)
        assertTrue(withoutId.data is JSONArray)
        assertEquals("text", ServerEvent.parse("""{"event":"e","data":"text"}""")!!.data)
        assertNull(ServerEvent.parse("""{"event":"e"}""")!!.data)
        // A message without an event, or text that is not JSON, parses to null instead of
        // throwing.
        assertNull(ServerEvent.parse("""{"data":1}"""))
        assertNull(ServerEvent.parse("not json"))
    }
}
