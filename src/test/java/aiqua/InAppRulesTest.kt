/*
 * Runs InAppManager's matching and merging directly. Each test feeds it campaign updates through
 * handleInAppJson and asks matchAndDisplay whether an event matches. Before each test the manager
 * is given a visible activity, so a match has somewhere to show.
 */
package aiqua

import android.app.Activity
import com.minevel.aiqua.sdk.InAppManager
import db.DbAdapter
import event.EventRecord
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PreferenceRepository
import java.util.Calendar

/** InAppManager's rules: which stored campaign an event matches, and how updates merge. */
@RunWith(RobolectricTestRunner::class)
class InAppRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var manager: InAppManager
    private val now = System.currentTimeMillis()
    /**
     * Milliseconds in a day; the display histories below are in milliseconds.
     */
    private val day = 86_400_000L

    @Before
    fun newProcess() {
        AiquaStubs.reset(app)
        manager = InAppManager.obtain(app)
        manager.notifyActivityVisible(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /** An update of control-group campaigns (no image to fetch): the i-th has id 100 + i and event "e<i>". */
    private fun update(vararg fields: String) = manager.handleInAppJson(JSONObject().put("inapp", JSONObject().put("campaigns",
        JSONArray(fields.mapIndexed { i, f ->
            JSONObject("{$f}").put("notificationId", 100 + i).put("typeCode", 0).put("endTime", 4102444800L)
                .put("condition", (JSONObject("{$f}").optJSONObject("condition") ?: JSONObject()).put("eventName", "e$i"))
        }))))

    private fun match(event: String, params: JSONObject? = null) = manager.matchAndDisplay(event, params)

    /**
     * Case i becomes campaign 100 + i, matched by its own event e<i>, so each expected value in
     * cases belongs to exactly one rule.
     */
    @Test
    fun windowCapsIntervalFrequencyCycleAndPreconditionDecideTheMatch() {
        val events = DbAdapter.getInstance(app)
        // One event a minute ago and one two hours ago (day / 12), flushed before the campaigns
        // are matched.
        events.insertEvent(EventRecord("signed_up", now - 60_000, null))
        events.insertEvent(EventRecord("signed_out", now - day / 12, null))
        events.flush()
        val within = """"timeRange": {"duration": 3600000}"""
        // startTime is in seconds and an hour ahead. A msgInterval of 60 rejects a display 30
        // minutes ago (day / 48) but not one 2 hours ago, so it counts minutes. With cycle 2 only
        // the display a day ago falls inside the cycle, so frequency 1 is used up and frequency 2
        // is not.
        val cases = listOf(
            """"startTime": ${now / 1000 + 3600}""" to false,
            """"showOnce": true, "shown": true""" to false,
            """"closePermanent": true""" to false,
            """"maxNumTimesToShow": 1, "displayHistory": [${now - day}]""" to false,
            """"msgInterval": 60, "displayHistory": [${now - day / 48}]""" to false,
            """"msgInterval": 60, "displayHistory": [${now - day / 12}]""" to true,
            """"frequency": 2, "displayHistory": [${now - 60_000}]""" to true,
            """"frequency": 1, "cycle": 2, "displayHistory": [${now - 3 * day}, ${now - day}]""" to false,
            """"frequency": 2, "cycle": 2, "displayHistory": [${now - 3 * day}, ${now - day}]""" to true,
            """"precondition": {"condition": {"eventName": "signed_up"}, $within}""" to true,
            """"precondition": {"condition": {"eventName": "signed_out"}, $within}""" to false,
        )
        update(*cases.map { it.first }.toTypedArray())
        assertEquals(cases.map { it.second }, cases.indices.map { match("e$it") })

        // Whole days from the start of the first one's day.
        val t0 = Calendar.getInstance().apply { set(2024, Calendar.JUNE, 12, 23, 0, 0) }.timeInMillis
        // t0 is 23:00. 23:30 is still day 0, and 01:00 the next morning is day 1 after only two
        // hours. A full day later is still day 1, and 01:00 after that is day 2. The count is
        // calendar days crossed, not 24-hour spans.
        assertEquals(listOf(0, 1, 1, 2), listOf(t0 + 1_800_000, t0 + 7_200_000, t0 + day, t0 + day + 7_200_000)
            .map { manager.daysBetween(t0, it) })
    }

    /**
     * The rules items >= 2 and currency == JPY sit under "and", "OR" (upper case still acts as or)
     * and "xor", plus one condition with no rules.
     */
    @Test
    fun conditionsJoinTheirRulesOnTheEventsParameters() {
        val rules = """"rules": [{"key": "items", "operator": "gte", "value": 2}, {"key": "currency", "operator": "eq", "value": "JPY"}]"""
        update(""""condition": {"operator": "and", $rules}""", """"condition": {"operator": "OR", $rules}""",
            """"condition": {"operator": "xor", $rules}""", """"condition": {"operator": "and"}""")
        val one = JSONObject().put("items", 1).put("currency", "JPY")
        val both = JSONObject().put("items", 3).put("currency", "JPY")
        // "and", "or", any other operator (matches), no rules (needs no parameters), rules without parameters.
        assertEquals(listOf(false, true, false, true, false, true, true, false),
            listOf("e0" to one, "e0" to both, "e9" to both, "e1" to one, "e1" to JSONObject().put("items", 1),
                "e2" to JSONObject(), "e3" to null, "e0" to null).map { match(it.first, it.second) })
        // Matching with missing parameters also leaves an inapp_param_missing event in the
        // database.
        assertTrue(DbAdapter.getInstance(app).getEventsSince(now).any { it.name == "inapp_param_missing" })
    }

    @Test
    fun updatesKeepTheStoredStateUnlessTheStoredMessageIsNewer() {
        // Ids 100, 101 and 102; 101 carries display state that the next update must not lose.
        update(""""messageNo": 2""", """"messageNo": 2, "shown": true, "closePermanent": true, "displayHistory": [1000]""", "")
        // 100 comes with messageNo 1, below its stored 2. 101 comes with 3, above its stored 2.
        // 102 is left out.
        update(""""messageNo": 1""", """"messageNo": 3""")
        // 100 is older than its stored copy and dropped, 102 is no longer sent; 101 keeps its state.
        val kept = JSONArray(PreferenceRepository(app).campaignIdentifier).also { assertEquals(1, it.length()) }.getJSONObject(0)
        // messageNo 3 comes from the update, while shown, closePermanent and displayHistory come
        // from the stored copy.
        assertEquals("101 3 true true [1000]",
            listOf("notificationId", "messageNo", "shown", "closePermanent", "displayHistory").joinToString(" ") { kept.get(it).toString() })
    }
}
