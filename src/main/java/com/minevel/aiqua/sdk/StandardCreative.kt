/*
 * Reads a notification creative's JSON payload once, at construction, into typed properties,
 * falling back to a fixed default for each absent key. Equality, hashing and the string form all
 * defer to the wrapped JSONObject, not to the parsed fields.
 */
package com.minevel.aiqua.sdk

import org.json.JSONArray
import org.json.JSONObject
import app.logging.Logger

/**
 * Notification creative read from its JSON payload.
 */
class StandardCreative(private val jsonObject: JSONObject) {
    /**
     * The only reassignable property; changing it does not touch the wrapped JSON, so equals and
     * hashCode ignore it.
     */
    var channelId = ""
    val accentColor: String
    private val pileUp: Boolean
    val title: String
    val message: String
    val subText: String
    val bgColor: String
    val textColor: String
    val imageUrl: String
    val q10Enabled: Boolean
    val resizeImage: Boolean
    val showTextOnly: Boolean
    val notificationId: Long
    val headsUp: Boolean
    val deepLink: String
    /**
     * Null when the key is missing or not a JSON array, so callers must check before iterating.
     */
    val actions: JSONArray?
    val poll: Boolean
    val bigImageUrl: String
    val isCompatibleNetworkType: Boolean
    private val bgGif: String
    val soundUrl: String
    private val bgColor2: String
    /**
     * Null when the key is missing or not a JSON object.
     */
    val qgPayload: JSONObject?

    init {
        channelId = jsonObject.optString("channelId", "")
        accentColor = jsonObject.optString("accentColor", "")
        pileUp = jsonObject.optBoolean("pileUp", false)
        // Missing title or message fall back to visible placeholder text.
        title = jsonObject.optString("title", "Empty title")
        message = jsonObject.optString("message", "Empty message")
        subText = jsonObject.optString("subText", "")
        headsUp = jsonObject.optBoolean("headsUp", false)
        bgColor = jsonObject.optString("bgColor", "")
        textColor = jsonObject.optString("textColor", "")
        imageUrl = jsonObject.optString("imageUrl", "")
        q10Enabled = jsonObject.optBoolean("q10CF", false)
        // Defaults to true, as does isCompatibleNetworkType; every other flag defaults to false.
        resizeImage = jsonObject.optBoolean("resize_image", true)
        showTextOnly = jsonObject.optBoolean("showTextOnly", false)
        // -1 marks a payload without an id.
        notificationId = jsonObject.optLong("notificationId", -1)
        deepLink = jsonObject.optString("deepLink", "")
        actions = jsonObject.optJSONArray("actions")
        poll = jsonObject.optBoolean("poll", false)
        bigImageUrl = jsonObject.optString("bigImageUrl", "")
        isCompatibleNetworkType = jsonObject.optBoolean("isCompatibleNetworkType", true)
        bgGif = jsonObject.optString("bgGif", "")
        soundUrl = jsonObject.optString("soundUrl", "")
        bgColor2 = jsonObject.optString("bgColor2", "")
        qgPayload = jsonObject.optJSONObject("qgPayload")
        Logger.log("jsonObject: %s", jsonObject)
    }

    /**
     * Equality compares only the wrapped JSONObjects, so two creatives with identical parsed
     * fields are equal only if their JSONObjects compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return when(other) {
            is StandardCreative -> {
                jsonObject == other.jsonObject
            }
            else -> {
                false
            }
        }
    }

    /**
     * Hashes the same JSONObject that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int {
        return jsonObject.hashCode()
    }

    override fun toString(): String {
        return "StandardCreative(jsonObject=$jsonObject)"
    }
}
