/*
 * Push helpers the host app calls: register only logs the sender id, and toMap turns a payload
 * into key-value pairs.
 */
package com.minevel.aiqua.sdk.push

import android.os.Bundle
import app.json.toMap
import app.logging.Logger
import org.json.JSONObject
import pushconfig.PushConfig

/**
 * The SDK's own push service: it logs the registered [PushConfig] and turns push payload objects
 * into maps. There is no push provider library; payloads come from the host app.
 */
object PushServiceManager {

    /**
     * Registration keeps no state; the config is only logged.
     */
    @JvmStatic
    fun register(config: PushConfig) {
        Logger.debug("Push registered for sender %s", config.senderId)
    }

    /** A Bundle's or JSONObject's entries as a map; null for any other object. */
    @JvmStatic
    fun toMap(payload: Any?): Map<String, Any?>? = when (payload) {
        is Bundle -> payload.keySet().associateWith { @Suppress("DEPRECATION") payload.get(it) }
        is JSONObject -> payload.toMap()
        else -> null
    }
}
