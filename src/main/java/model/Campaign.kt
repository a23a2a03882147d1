/*
 * Models one campaign as typed fields read once from a private copy of its JSON, plus a few
 * mutable display-state fields. Most keys are read with opt defaults, so a missing key becomes 0,
 * false or empty text, while notificationId and typeCode are required. [toJson] lays the current
 * display state over the source keys. [clone] and [fromJson] both go through fresh JSON copies, so
 * two instances never share one JSON object.
 */
package model

import creative.CreativeConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * An in-app or inbox campaign read from the user server's "inapp" list. Times are in seconds, the
 * display history in epoch milliseconds. The source JSON is kept, so [toJson] writes back every key
 * it was read with, plus the state that changes on the device (shown, permanent close, display
 * history, top margin, anchor and expanded state).
 */
class Campaign private constructor(private val json: JSONObject) : Cloneable {
    val notificationId: Long = json.getLong("notificationId")
    val messageNo: Int = json.optInt("messageNo")
    val typeCode: Int = json.getInt("typeCode")
    val startTime: Long = json.optLong("startTime")
    val endTime: Long = json.optLong("endTime")

    /** Seconds between the matching event and the display. */
    val delay: Int = json.optInt("delay")
    val showOnce: Boolean = json.optBoolean("showOnce")

    /** -1 means no total cap. */
    val maxNumTimesToShow: Int = json.optInt("maxNumTimesToShow", -1)

    /** Days in which at most [frequency] displays happen; 0 frequency means no such cap. */
    val cycle: Int = json.optInt("cycle")
    val frequency: Int = json.optInt("frequency")

    /** Minutes between two displays. */
    val msgInterval: Int = json.optInt("msgInterval")
    val trackReceived: Boolean = json.optBoolean("trackReceived")

    /** Without a condition the event name is empty, so no event matches. */
    val condition: CampaignCondition =
        json.optJSONObject("condition")?.let { CampaignCondition.fromJson(it) } ?: CampaignCondition("", "", emptyList())
    val precondition: CampaignPrecondition? = json.optJSONObject("precondition")?.let { CampaignPrecondition.fromJson(it) }

    /** The badge image (a GIF), fetched before the campaign is kept. */
    val imageUrl: String? = if (json.isNull("imageUrl")) null else json.getString("imageUrl")

    /** The creative of the expandable badge, handed to its page as [CampaignTemplate.toJsonObject]. */
    val template: CampaignTemplate? = json.optJSONObject("template")?.let { CampaignTemplate(it) }
    val html: String = json.optString("html")
    val message: String = json.optString("message")
    val badgeStyle: Int = json.optInt("badgeStyle")
    val showCloseButton: Boolean = json.optBoolean("showCloseButton")
    val showMessageCloseButtons: Boolean = json.optBoolean("showMessageCloseButtons")
    val closeOnCollapse: Boolean = json.optBoolean("closeOnCollapse")
    val closeOnMessageClick: Boolean = json.optBoolean("closeOnMessageClick")
    val clickAction: String = json.optString("clickAction")
    val isPreview: Boolean = json.optBoolean("isPreview")
    val isKeepOpen: Boolean = json.optBoolean("keepOpen")

    /** Sent with this campaign's tracking events; [recordAction] adds the clicked deep link. */
    val eventParams: JSONObject = JSONObject().put("notificationId", notificationId).put("messageNo", messageNo)

    var shown: Boolean = json.optBoolean("shown")
    var closePermanent: Boolean = json.optBoolean("closePermanent")
    /**
     * Each element is read as a Long; a missing array gives an empty list that can still be
     * appended to.
     */
    val displayHistory: MutableList<Long> = json.optJSONArray("displayHistory").let { array ->
        MutableList(array?.length() ?: 0) { array!!.getLong(it) }
    }

    /** Arrives in dp; InAppManager stores it in pixels. */
    var topMargin: Float = json.optDouble("topMargin", 0.0).toFloat()
    /**
     * An empty or absent anchor text gives null rather than an anchor with an empty position.
     */
    var anchor: CampaignAnchor? = json.optString("anchor").takeIf { it.isNotEmpty() }?.let { CampaignAnchor(it) }

    /** The expanded state carried from a shown view to its re-shown copy; null until then. */
    var expandStatus: Boolean? = if (json.has("expandStatus")) json.getBoolean("expandStatus") else null

    fun getMode(): Int = typeCode

    fun getBadgeOffset(): Float = topMargin

    /**
     * A carried state wins over the campaign's own "expanded" flag. For example, a campaign with
     * expanded true whose view was collapsed (expandStatus false) re-shows collapsed.
     */
    fun isExpandedByDefault(): Boolean = expandStatus ?: json.optBoolean("expanded")

    fun hasOverlay(): Boolean = json.optBoolean("overlay")

    fun hasCloseButton(): Boolean = json.optBoolean("closeButton")

    fun shouldDismissOnClose(): Boolean = json.optBoolean("dismissOnClose")

    fun shouldDismissOnAction(): Boolean = json.optBoolean("dismissOnAction")

    fun content(): CampaignTemplate? = template

    /**
     * Read anew on each call, not cached. interactionId is required, so a creativeConfig object
     * without it throws JSONException here.
     */
    fun creativeConfig(): CreativeConfig? = json.optJSONObject("creativeConfig")?.let {
        CreativeConfig(it.getString("interactionId"), it.optString("config"))
    }

    /**
     * Changes the one eventParams object in place, so a later deep link overwrites an earlier one
     * for every holder of eventParams.
     */
    fun recordAction(deepLink: String) {
        eventParams.put("deepLink", deepLink)
    }

    /**
     * Starts from a fresh copy of the source, so the kept JSON stays as read. org.json's put with
     * null removes the key, so a null anchor or expandStatus is left out and reads back as null.
     * topMargin goes back as the value it holds now, not the one first read.
     */
    fun toJson(): JSONObject = JSONObject(json.toString())
        .put("shown", shown)
        .put("closePermanent", closePermanent)
        .put("displayHistory", JSONArray(displayHistory))
        .put("topMargin", topMargin.toDouble())
        .put("anchor", anchor?.position)
        .put("expandStatus", expandStatus)

    /**
     * Round-trips through [toJson], so the copy carries the current display state.
     */
    public override fun clone(): Campaign = Campaign(toJson())

    override fun toString(): String = "Campaign($notificationId/$messageNo, type $typeCode)"

    companion object {
        /** Throws JSONException when notificationId or typeCode is missing. */
        @JvmStatic
        fun fromJson(json: JSONObject): Campaign = Campaign(JSONObject(json.toString()))
    }
}
