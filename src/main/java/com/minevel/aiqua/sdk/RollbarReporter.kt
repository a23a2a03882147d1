/*
 * Holds at most one pending crash report under one preference key. save overwrites it with commit,
 * and startSession reads it, removes it, then hands it to logException.
 */
package com.minevel.aiqua.sdk

import android.annotation.SuppressLint
import android.content.Context
import org.json.JSONObject

/**
 * The SDK's crash reports, kept on the device: [CrashHandler] saves the report of a crash, which
 * ends the process, and the next session sends it as a "qg_exception" event.
 */
object RollbarReporter {
    private const val KEY_CRASH = "crashReport"

    /** Sends the report a crash left, if any, and drops it. */
    @JvmStatic
    fun startSession(context: Context) {
        val prefs = SdkUtils.getPreferences(context)
        val report = prefs.getString(KEY_CRASH, null) ?: return
        // Removed before sending, so a report whose logging fails is not tried again in later
        // sessions.
        prefs.edit().remove(KEY_CRASH).apply()
        AiquaSdk.getInstance(context).logException(JSONObject(report))
    }

    /** Written at once: the process is about to end. */
    @SuppressLint("ApplySharedPref")
    @JvmStatic
    fun save(context: Context, report: JSONObject) {
        SdkUtils.getPreferences(context).edit().putString(KEY_CRASH, report.toString()).commit()
    }
}
