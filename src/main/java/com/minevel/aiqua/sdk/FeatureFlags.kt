/*
 * Copies server-sent switches into the SDK preferences: applyPushFlags takes one long from the
 * user data, and applyRemoteFlags takes every boolean of the remote config.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import org.json.JSONObject
import remoteconfig.RemoteConfig

/** Server switches, written into the SDK's preferences where the code reads them. */
object FeatureFlags {

    /** The user server's push flag "dp": the id of the drip push, which marks the events it brings. */
    @JvmStatic
    fun applyPushFlags(context: Context, userData: JSONObject) {
        // An absent key leaves any stored value as it was, and a value that can't be read as a
        // number is stored as 0.
        if (userData.has("dp")) {
            SdkUtils.putLong("dp", userData.optLong("dp"), context)
        }
    }

    /**
     * The remote config's boolean flags beside its values, each under its own name (e.g.
     * "pushNotificationStorageEnabled").
     */
    @JvmStatic
    fun applyRemoteFlags(context: Context, config: RemoteConfig) {
        for (key in config.json.keys()) {
            val value = config.json.get(key)
            // Numbers, strings and other types are skipped, and no key is ever removed here.
            if (value is Boolean) SdkUtils.putBoolean(key, value, context)
        }
    }
}
