package aiqua

import core.ConditionEvaluator
import creative.CreativeConfig
import db.DbAdapter
import event.EventRecord
import model.Campaign
import model.CampaignPayload
import model.CampaignPrecondition
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preconditions.PreconditionChecker

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {

    @Test
    fun campaignJsonRoundTripKeepsDeviceStateAndCloneIsIndependent() {
        val campaign = Campaign.fromJson(JSONObject("""{"notificationId": 7, "messageNo": 2, "typeCode": 1,
            "startTime": 100, "endTime": 4000000000, "maxNumTimesToShow": 3, "anchor": "topLeft",
            "condition": {"eventName": "buy", "operator": "and", "rules": [{"key": "price", "operator": "gt", "value": 10}]},
            "precondition": {"condition": {"eventName": "view"}, "timeRange": {"duration": 60000}},
            "template": {"layout": {"size": "small", "header": {"media": {"type": "Image", "url": "http://h/1.png"}},
                "actionList": {"items": [{"eventName": "tap", "label": "Go"}]}}},
            "creativeConfig": {"interactionId": "i1", "config": "v2"}}"""))
        campaign.shown = true
        campaign.displayHistory.add(1234L)
        campaign.topMargin = 32f
        campaign.anchor!!.handle("topRight")
        campaign.expandStatus = true

        val back = Campaign.fromJson(campaign.toJson())
        assertEquals(7L, back.notificationId)
        assertEquals(2, back.messageNo)
        assertEquals(4000000000L, back.endTime)
        assertEquals(3, back.maxNumTimesToShow)
        assertTrue(back.shown)
        assertEquals(listOf(1234L), back.displayHistory)
        assertEquals(32f, back.topMargin)
        assertEquals("topRight", back.anchor!!.position)
        assertTrue(back.isExpandedByDefault())
        assertEquals("price", back.condition.rules[0].getString("key"))
        assertEquals(60000L, back.precondition!!.timeRange.duration)
        assertEquals("http://h/1.png", back.template!!.layout!!.header!!.media!!.url)
        assertEquals("Go", back.content()!!.creative()!!.actionList()!!.items()[0].label())
        assertEquals(CreativeConfig("i1", "v2"), back.creativeConfig())
        assertNull(back.imageUrl)

        val copy = campaign.clone()
        copy.displayHistory.add(5L)
        copy.closePermanent = true
        copy.anchor!!.handle("topLeft")
        assertEquals(listOf(1234L), campaign.displayHistory)
        assertFalse(campaign.closePermanent)
        assertEquals("topRight", campaign.anchor!!.position)
        assertEquals(listOf(1234L, 5L), copy.displayHistory)
    }

    @Test(expected = JSONException::class)
    fun payloadWithACampaignWithoutIdFailsWhole() {
        CampaignPayload.fromJson(JSONObject("""{"campaigns": [{"notificationId": 1, "typeCode": 1}, {"typeCode": 1}]}"""))
    }

    @Test
    fun conditionEvaluatorOperatorsAndWrongTypes() {
        val evaluator = ConditionEvaluator()
        val params = JSONObject("""{"price": 150, "qty": "3", "name": "red shoes", "flag": true}""")
        fun check(key: String, operator: String, value: Any) =
            evaluator.evaluate(JSONObject().put("key", key).put("operator", operator).put("value", value), params)

        assertTrue(check("price", "eq", 150.0))
        assertTrue(check("name", "eq", "red shoes"))
        assertFalse(check("name", "eq", "blue"))
        assertTrue(check("price", "neq", 100))
        assertFalse(check("name", "neq", "red shoes"))
        assertTrue(check("price", "gt", 100))
        assertFalse(check("price", "gt", 150))
        assertTrue(check("price", "gte", 150))
        assertTrue(check("qty", "lt", 5))
        assertFalse(check("qty", "lt", 3))
        assertTrue(check("qty", "lte", 3))
        assertTrue(check("name", "contains", "shoes"))
        // Wrong-typed or missing parameters and unknown operators never match.
        assertFalse(check("name", "gt", 100))
        assertFalse(check("flag", "lte", 1))
        assertFalse(check("price", "contains", "15"))
        assertFalse(check("missing", "eq", 1))
        assertFalse(check("price", "between", 150))
    }

    @Test
    fun storedEventsSinceATimeFeedThePrecondition() {
        val db = DbAdapter.getInstance(RuntimeEnvironment.getApplication())
        db.open()
        db.ensureSchema()
        val now = System.currentTimeMillis()
        db.insertEvent(EventRecord("view", now - 120_000, JSONObject().put("sku", "A")))
        db.insertEvent(EventRecord("view", now - 1_000, JSONObject().put("sku", "B")))
        db.insertEvent(EventRecord("buy", now - 500, null))
        assertTrue(db.getEventsSince(0).isEmpty())
        db.flush()

        val lastMinute = db.getEventsSince(now - 60_000)
        assertEquals(listOf("view", "buy"), lastMinute.map { it.name })
        assertEquals("B", lastMinute[0].params!!.getString("sku"))
        assertNull(lastMinute[1].params)

        val viewedA = CampaignPrecondition.fromJson(JSONObject("""{"timeRange": {"duration": 60000},
            "condition": {"eventName": "view", "operator": "or", "rules": [{"key": "sku", "operator": "eq", "value": "A"}]}}"""))
        val checker = PreconditionChecker(viewedA, ConditionEvaluator())
        assertFalse(checker.isFulfilled(lastMinute))
        assertTrue(checker.isFulfilled(db.getEventsSince(now - 300_000)))

        db.clearEvents()
        assertTrue(db.getEventsSince(0).isEmpty())
    }
}
