/*
 * Parses a campaign's trigger condition, keeping the rules as raw JSON objects for the evaluator
 * to interpret.
 */
package model

import app.json.getJsonObjectList
import org.json.JSONObject

/**
 * The event that shows a campaign. [operator] ("and" or "or") joins the [rules], each a JSON object
 * {"key", "operator", "value"} that core.ConditionEvaluator checks against the event's parameters.
 */
class CampaignCondition(val eventName: String, val operator: String, val rules: List<JSONObject>) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): CampaignCondition {
            // A missing eventName or operator becomes empty text; PreconditionChecker treats an
            // empty operator like "and".
            val rules = json.getJsonObjectList("rules")
            return CampaignCondition(json.optString("eventName"), json.optString("operator"), rules)
        }
    }
}
