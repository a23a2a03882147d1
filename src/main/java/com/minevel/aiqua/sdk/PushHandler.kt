/*
 * Turns each payload form into a JSONObject and passes it through show. show builds the creative,
 * posts it, records its id and stores the payload. It blocks while the notification image
 * downloads.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import app.logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads push payloads into [StandardCreative]s and shows them through [NotificationHelper].
 *
 * The SDK's own payload is the push JSON, with a "notificationId"; as a push service's data map it
 * sits under "message". A custom payload is the host's own, the creative's fields at its top level.
 * A shown notification's id is kept for attribution, and while push storage is on the payload is
 * kept too, the newest maxNumStoredNotifications of them.
 */
class PushHandler(private val context: Context) {

    /** False when the JSON can't be read or has no notificationId. */
    fun handlePayloadString(payload: String): Boolean {
        val json = parse(payload) ?: return false
        // Custom payloads skip this check; once reached, show always returns true.
        return json.has("notificationId") && show(json)
    }

    /** False for a map without "message", which is not the SDK's. */
    fun handleRemoteMap(payload: Map<*, *>): Boolean = payload["message"]?.let { handlePayloadString(it.toString()) } ?: false

    fun handleCustomString(payload: String): Boolean = parse(payload)?.let { show(it) } ?: false

    fun handleCustomMap(payload: Map<*, *>): Boolean {
        val json = JSONObject()
        // wrap converts nested maps and collections to JSON; a value it can't convert comes back
        // null, and put then drops the key.
        for ((key, value) in payload) json.put(key.toString(), JSONObject.wrap(value))
        return show(json)
    }

    private fun parse(payload: String): JSONObject? = try {
        JSONObject(payload)
    } catch (e: JSONException) {
        Logger.warnThrowable(e, "Push payload is not JSON")
        null
    }

    private fun show(json: JSONObject): Boolean {
        val creative = StandardCreative(json)
        NotificationHelper.show(context, creative)
        // -1 is taken as no id, so nothing is saved for attribution.
        if (creative.notificationId != -1L) {
            SdkUtils.saveNotificationId(context, creative.notificationId)
        }
        store(json)
        return true
    }

    private fun store(json: JSONObject) {
        val prefs = SdkUtils.getPreferences(context)
        if (!prefs.getBoolean("pushNotificationStorageEnabled", false)) return
        val max = prefs.getLong("maxNumStoredNotifications", DEFAULT_MAX_STORED)
        // The new payload goes last, which keeps the array oldest first.
        val stored = JSONArray(prefs.getString(KEY_STORED, "[]")).put(json)
        val kept = JSONArray()
        // Keeps the last max entries: with 11 stored and max 10, the loop copies indices 1 to 10
        // and drops the oldest; a max at or above the length keeps all of them.
        for (i in maxOf(0L, stored.length() - max).toInt() until stored.length()) kept.put(stored.get(i))
        prefs.edit().putString(KEY_STORED, kept.toString()).apply()
    }

    companion object {
        /** The stored payloads, a JSON array, oldest first. */
        const val KEY_STORED = "storedNotifications"
        private const val DEFAULT_MAX_STORED = 10L
    }
}
