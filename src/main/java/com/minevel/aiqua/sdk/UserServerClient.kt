/*
 * Builds the user request from the stored app id, the client id and the device details, and hands
 * it to the RestService. A stored reply can answer instead, with no request made. Both paths end
 * in onSuccess, so callers handle one shape of result whichever path ran.
 */
package com.minevel.aiqua.sdk

import android.app.Application
import app.rest.RestService
import device.DeviceInfoProvider
import org.json.JSONObject
import user.UserDataStore

/**
 * Fetches the user's data: POST [url] ([USER_URL] unless given another) with {"appId", "clientId",
 * "device": {...}}. The reply holds the user details, "inapp": {"campaigns": [...]}, "exit-push":
 * {...}, the push flags and "geofences": [...]. The callbacks run on the RestService's thread.
 */
class UserServerClient(
    private val application: Application,
    private val restService: RestService,
    private val url: String = USER_URL
) {

    /**
     * Asks the server when [forceUserDetails] is set or the device details changed ([forceRemote]);
     * otherwise the stored reply answers, if there is one.
     */
    fun fetchUser(forceUserDetails: Boolean, forceRemote: Boolean, onSuccess: (JSONObject) -> Unit, onError: (Throwable) -> Unit) {
        // The stored reply is used only when neither flag is set, and a null load falls through to
        // the request. On this path onSuccess runs on the caller's thread, not on the
        // RestService's.
        if (!forceUserDetails && !forceRemote) {
            val stored = UserDataStore(application).load()
            if (stored != null) return onSuccess(stored)
        }
        val body = JSONObject()
            .put("appId", SdkUtils.getPreferences(application).getString("appId", ""))
            .put("clientId", SdkUtils.loadClientIdNumber(application))
            .put("device", DeviceInfoProvider(application).toJson())
        // A null reply becomes an empty object, so onSuccess never receives null.
        restService.post(url, null, body, { reply -> onSuccess(reply ?: JSONObject()) }, onError)
    }

    companion object {
        const val USER_URL = "https://users.example/v1/user"
    }
}
