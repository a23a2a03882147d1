/*
 * Wraps a campaign's creative JSON in typed views. CampaignTemplate exposes the layout and
 * payload, TemplateLayout its three sections, size and action list, and each section its optional
 * media. A missing object becomes null and a missing text empty. The action list and its items are
 * parsed anew on each call.
 */
package model

import app.json.getJsonObjectList
import org.json.JSONObject

/**
 * A campaign's creative: its layout (size, header, body and footer media, action buttons) and the
 * payload sent with an action's event.
 */
class CampaignTemplate(private val json: JSONObject) {
    val layout: TemplateLayout? = json.optJSONObject("layout")?.let { TemplateLayout(it) }

    fun creative(): TemplateLayout? = layout

    fun payload(): JSONObject? = json.optJSONObject("payload")

    /**
     * Returns the wrapped object itself, not a copy, so changes made through it reach this
     * template.
     */
    fun toJsonObject(): JSONObject = json
}

class TemplateLayout(private val json: JSONObject) {
    val header: TemplateSection? = json.optJSONObject("header")?.let { TemplateSection(it) }
    val body: TemplateSection? = json.optJSONObject("body")?.let { TemplateSection(it) }
    val footer: TemplateSection? = json.optJSONObject("footer")?.let { TemplateSection(it) }

    /** "small", "medium" or "large". */
    fun size(): String? = if (json.isNull("size")) null else json.getString("size")

    fun actionList(): TemplateActionList? = json.optJSONObject("actionList")?.let { TemplateActionList(it) }
}

class TemplateSection(json: JSONObject) {
    val media: TemplateMedia? = json.optJSONObject("media")?.let { TemplateMedia(it) }
}

/** [type] is "Image" for an image to prefetch. */
class TemplateMedia(json: JSONObject) {
    val type: String = json.optString("type")
    val url: String = json.optString("url")
}

class TemplateActionList(private val json: JSONObject) {
    fun items(): List<TemplateAction> {
        return json.getJsonObjectList("items").map { TemplateAction(it) }
    }
}

class TemplateAction(private val json: JSONObject) {
    fun eventName(): String = json.optString("eventName")

    fun label(): String = json.optString("label")

    override fun toString(): String = json.toString()
}
