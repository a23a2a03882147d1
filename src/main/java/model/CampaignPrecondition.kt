/*
 * Parses a precondition from its JSON. The condition object and the duration are both required, so
 * either one missing throws JSONException.
 */
package model

import org.json.JSONObject

/**
 * An event that must have been logged within the last [timeRange] before a campaign shows:
 * {"condition": {...}, "timeRange": {"duration": milliseconds}}.
 */
class CampaignPrecondition(val condition: CampaignCondition, val timeRange: TimeRange) {
    /**
     * Milliseconds, e.g. 3600000 is one hour.
     */
    class TimeRange(val duration: Long)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): CampaignPrecondition = CampaignPrecondition(
            CampaignCondition.fromJson(json.getJSONObject("condition")),
            TimeRange(json.getJSONObject("timeRange").getLong("duration"))
        )
    }
}
