/*
 * Wraps the shared preferences with typed writers and builds the values other SDK parts store or
 * send. Attribution goes through saveId, which records an id with the current second as JSON. The
 * in-app and creative-studio helpers are aliases onto the shown and click keys. createReport and
 * toBundle shape data for logException and for Bundle users, and sendEvent turns a Bundle back
 * into JSON parameters.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import prefs.PreferenceRepository
import user.UserDetailsFetcher
import java.util.Random

/**
 * The SDK's small helpers: its settings in the one preferences file it shares with
 * PreferenceRepository, the time in seconds, value checks, the client id, the notification ids kept
 * for attribution, and exception reports for logException.
 */
object SdkUtils {
    /**
     * Also sent as sdkVersion in every crash report.
     */
    const val SDK_VERSION = "1.0.0"

    /** The client id, a positive number made on first use; resetSdk's clearAll drops it. */
    private const val KEY_CLIENT_ID = "clientId"
    /**
     * Written by saveSessionState and copied into every crash report; it is 0 when no session was
     * saved.
     */
    private const val KEY_SESSION_TIME = "sessionTime"

    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences = PreferenceRepository.preferences(context)

    @JvmStatic
    fun getLongPreference(context: Context, key: String, defaultValue: Long): Long =
        getPreferences(context).getLong(key, defaultValue)

    /**
     * All these writers use apply, so a value is readable at once but may not be on disk yet if
     * the process ends.
     */
    @JvmStatic
    fun putLong(key: String, value: Long, context: Context) = getPreferences(context).edit().putLong(key, value).apply()

    @JvmStatic
    fun putString(key: String, value: String?, context: Context) =
        getPreferences(context).edit().putString(key, value).apply()

    @JvmStatic
    fun putBoolean(key: String, value: Boolean, context: Context) =
        getPreferences(context).edit().putBoolean(key, value).apply()

    /**
     * Whole seconds, truncated: 1999 ms gives 1.
     */
    @JvmStatic
    fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * False for null, empty and whitespace-only text.
     */
    @JvmStatic
    fun isValidString(value: String?): Boolean = !value.isNullOrBlank()

    /** A user property's value: text, a number, a boolean, or JSON. */
    @JvmStatic
    fun isValidValue(value: Any?): Boolean =
        value is String || value is Number || value is Boolean || value is JSONObject || value is JSONArray

    /** Notes when the current session (a move to the foreground, or a reset) began, in seconds. */
    @JvmStatic
    fun saveSessionState(context: Context) = putLong(KEY_SESSION_TIME, nowSeconds(), context)

    @JvmStatic
    fun getSdkVersion(): String = SDK_VERSION

    @JvmStatic
    fun getClientIdValue(context: Context): Long = loadClientIdNumber(context)

    /**
     * Synchronized so that two first calls can't generate and store different ids.
     */
    @JvmStatic
    @Synchronized
    fun loadClientIdNumber(context: Context): Long {
        val prefs = getPreferences(context)
        val stored = prefs.getLong(KEY_CLIENT_ID, 0L)
        // Any non-positive stored value, including the 0 default for a missing key, means there is
        // no id yet.
        if (stored > 0L) return stored
        // Masking the sign bit makes the value non-negative, and coerceAtLeast turns the one
        // possible 0 into 1, so the id always lies from 1 to Long.MAX_VALUE.
        val id = (Random().nextLong() and Long.MAX_VALUE).coerceAtLeast(1L)
        prefs.edit().putLong(KEY_CLIENT_ID, id).apply()
        return id
    }

    /** Drops the stored device details, so the next user server request sends them again. */
    @JvmStatic
    fun clearUserDetails(context: Context) = getPreferences(context).edit().remove(UserDetailsFetcher.KEY).apply()

    /** The last notification shown or clicked: events inside the attribution window carry its id. */
    @JvmStatic
    fun saveNotificationId(context: Context, notificationId: Long) = saveId(context, "lastNotification", notificationId)

    @JvmStatic
    fun saveLastClickedNotificationId(context: Context, notificationId: Long) =
        saveId(context, "lastClickNotification", notificationId)

    /**
     * Stored as a JSON string of the id and nowSeconds, for example {"id":42,"time":<seconds>};
     * each call replaces the previous entry under the key.
     */
    private fun saveId(context: Context, key: String, id: Long) =
        putString(key, JSONObject().put("id", id).put("time", nowSeconds()).toString(), context)

    /** A shown in-app campaign is attributed like a shown notification. */
    @JvmStatic
    fun onInAppDisplayed(context: Context, notificationId: Long) = saveNotificationId(context, notificationId)

    /** A click in an in-app creative is attributed like a notification click. */
    @JvmStatic
    fun recordClick(context: Context, notificationId: Long) = saveLastClickedNotificationId(context, notificationId)

    /** A lead (a form sent or a link followed) from a creative-studio campaign, attributed as its click. */
    @JvmStatic
    fun leadGenWithCreativeStudio(context: Context, notificationId: Long) = recordClick(context, notificationId)

    /** The exception as logException takes it, with the start of the session it happened in. */
    @JvmStatic
    fun createReport(context: Context, throwable: Throwable): JSONObject = JSONObject()
        .put("exception", throwable.javaClass.name)
        .put("message", throwable.message)
        .put("stackTrace", Log.getStackTraceString(throwable))
        .put("sdkVersion", SDK_VERSION)
        .put("osVersion", Build.VERSION.RELEASE)
        .put("packageName", context.packageName)
        .put("sessionTime", getLongPreference(context, KEY_SESSION_TIME, 0L))

    /** Top-level values only: text, numbers and booleans keep their types, anything else goes as text. */
    @JvmStatic
    @Throws(JSONException::class)
    fun toBundle(json: JSONObject): Bundle {
        val bundle = Bundle()
        for (key in json.keys()) {
            // get can't fail for keys that keys() yields; nested objects, arrays and JSON null
            // become their toString text.
            when (val value = json.get(key)) {
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    /** Logs an SDK event with the bundle's values as its parameters. */
    @JvmStatic
    fun sendEvent(context: Context, eventName: String, data: Bundle?) {
        // Null data sends the event with null parameters; a value that wrap can't convert is
        // dropped, because putting null removes the key.
        val params = data?.let { bundle ->
            JSONObject().also { json -> for (key in bundle.keySet()) json.put(key, JSONObject.wrap(@Suppress("DEPRECATION") bundle.get(key))) }
        }
        AiquaSdk.getInstance(context).logEventWithParams(eventName, params)
    }
}
