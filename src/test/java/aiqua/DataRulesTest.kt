/*
 * Checks two data rules without starting the SDK: a cloned campaign shares no mutable state with
 * its source, and an "or" precondition is met only by an event of its own name on which at least
 * one rule holds.
 */
package aiqua

import core.ConditionEvaluator
import event.EventRecord
import model.Campaign
import model.CampaignPrecondition
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preconditions.PreconditionChecker

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {

    @Test
    fun campaignCloneIsIndependent() {
        val campaign = Campaign.fromJson(JSONObject("""{"notificationId": 7, "messageNo": 2, "typeCode": 1, "anchor": "topRight", "displayHistory": [1234]}"""))
        val copy = campaign.clone()
        // Each change hits a different part of the copy: its history list, a flag and the nested
        // anchor, which must all be separate from the source.
        copy.displayHistory.add(5L)
        copy.closePermanent = true
        copy.anchor!!.updatePosition("topLeft")
        assertEquals(listOf(1234L), campaign.displayHistory)
        assertFalse(campaign.closePermanent)
        assertEquals("topRight", campaign.anchor!!.position)
        assertEquals(listOf(1234L, 5L), copy.displayHistory)
    }

    @Test
    fun preconditionWithOrRulesNeedsOneRuleOnItsEvent() {
        val precondition = CampaignPrecondition.fromJson(JSONObject("""{"timeRange": {"duration": 60000},
            "condition": {"eventName": "view", "operator": "or", "rules": [{"key": "sku", "operator": "eq", "value": "A"},
            {"key": "qty", "operator": "gt", "value": 2}]}}"""))
        val checker = PreconditionChecker(precondition, ConditionEvaluator())
        val now = System.currentTimeMillis()
        // Neither event fulfils it: the view event fails both rules, and the buy event has a
        // matching sku but the wrong name.
        assertFalse(checker.isFulfilled(listOf(EventRecord("view", now, JSONObject().put("sku", "B").put("qty", 1)),
            EventRecord("buy", now, JSONObject().put("sku", "A")))))
        // qty 3 is greater than 2, so this one rule holding is enough.
        assertTrue(checker.isFulfilled(listOf(EventRecord("view", now, JSONObject().put("sku", "B").put("qty", 3)))))
    }
}
