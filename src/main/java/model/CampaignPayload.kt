/*
 * Parses the whole campaign list in one pass. The result keeps the server's order and fails as a
 * whole rather than skipping a bad campaign.
 */
package model

import org.json.JSONObject

/** The user server's "inapp" object: {"campaigns": [campaign, ...]}. */
class CampaignPayload(val campaigns: List<CampaignEntry>) {
    companion object {
        /** Throws when "campaigns" is missing or any campaign can't be read. */
        @JvmStatic
        fun fromJson(json: JSONObject): CampaignPayload {
            val array = json.getJSONArray("campaigns")
            return CampaignPayload(List(array.length()) { CampaignEntry(Campaign.fromJson(array.getJSONObject(it))) })
        }
    }
}
