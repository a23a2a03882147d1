/*
 * Compares the device details' JSON text with the text saved last and saves it only when it
 * differs, so fetch answers true once for each change.
 */
package user

import android.content.Context
import device.DeviceInfoProvider
import prefs.PreferenceRepository

/**
 * Reads the user's device details and keeps them in the SDK's preferences under [KEY] (cleared by
 * SdkUtils.clearUserDetails). [fetch] returns true when they are new or changed, which tells
 * the user server request to go to the server rather than use its cache.
 */
class UserDetailsFetcher(context: Context, private val deviceInfo: DeviceInfoProvider) {
    private val prefs = PreferenceRepository.preferences(context)

    fun fetch(): Boolean {
        val details = deviceInfo.toJson().toString()
        // The serialized strings are compared, so a first run with nothing stored and any change
        // in the JSON text both count as new.
        if (prefs.getString(KEY, null) == details) return false
        prefs.edit().putString(KEY, details).apply()
        return true
    }

    companion object {
        const val KEY = "userDetails"
    }
}
