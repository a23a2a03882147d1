/*
 * Keeps one JSON reply as its string under a single preference key, so each store replaces the
 * last one and load parses the string back into a new JSONObject.
 */
package user

import android.content.Context
import org.json.JSONObject
import prefs.PreferenceRepository

/**
 * The last user server reply, kept in the SDK's preferences under "userData": user details,
 * "inapp", "exit-push", push flags and "geofences".
 */
class UserDataStore(context: Context) {
    private val prefs = PreferenceRepository.preferences(context)

    fun store(userData: JSONObject) {
        prefs.edit().putString(KEY, userData.toString()).apply()
    }

    /** The stored reply, or null when none is stored. */
    fun load(): JSONObject? = prefs.getString(KEY, null)?.let { JSONObject(it) }

    private companion object {
        const val KEY = "userData"
    }
}
