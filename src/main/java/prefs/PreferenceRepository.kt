/*
 * Exposes typed properties over one shared SharedPreferences file. Each getter reads the file
 * fresh, and each setter writes with apply, so the value is in memory at once and saved to disk
 * later. The string settings use a small delegate mapping a key to a nullable string, while the
 * flags and the exit push have defaults of their own.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The SDK's settings. They live in the one SharedPreferences file [PREFS_NAME], which the SDK's
 * SdkUtils helper reads and writes too (appId, senderId, attribution windows, campaignIdentifier
 * and the other keys it puts), so [clearAll] clears those as well.
 */
class PreferenceRepository(context: Context) {
    private val prefs: SharedPreferences = preferences(context)

    var appKey by stringPref("appKey")
    var appSecret by stringPref("appSecret")

    /** The five remote config values; the third is the recommendation URL. */
    var configOne by stringPref("configOne")
    var configTwo by stringPref("configTwo")
    var recommendationUrl by stringPref("recommendationUrl")
    var configFour by stringPref("configFour")
    var configFive by stringPref("configFive")

    /** The user server's exit push (JSON), "" while none is stored. */
    var firstExitPush: String
        get() = prefs.getString("firstExitPush", "") ?: ""
        set(value) = prefs.edit().putString("firstExitPush", value).apply()

    /** True until the first move to the background has been handled. */
    var firstAppLaunch: Boolean
        get() = prefs.getBoolean("firstAppLaunch", true)
        set(value) = prefs.edit().putBoolean("firstAppLaunch", value).apply()

    /** The stored in-app campaigns (a JSON array), "" while none are stored. */
    val campaignIdentifier: String
        get() = prefs.getString("campaignIdentifier", "") ?: ""

    /**
     * Defaults to false, unlike firstAppLaunch, which defaults to true. The two keys are separate,
     * and neither method touches the other.
     */
    fun isFirstLaunchDone(): Boolean = prefs.getBoolean("firstLaunchDone", false)

    fun markFirstLaunchDone() {
        prefs.edit().putBoolean("firstLaunchDone", true).apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    /**
     * Returns null for a key never written. Assigning null calls putString with null, which
     * SharedPreferences treats as removing the key.
     */
    private fun stringPref(key: String) = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = prefs.getString(key, null)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            prefs.edit().putString(key, value).apply()
        }
    }

    companion object {
        const val PREFS_NAME = "sdk_prefs"

        /**
         * Goes through the application context, so any context passed in reaches the same file.
         */
        @JvmStatic
        fun preferences(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
