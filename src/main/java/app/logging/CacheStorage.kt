/*
 * Keeps values in a private SharedPreferences file. Each value is paired with an expiry timestamp
 * stored under "<key>.expiresAt". Reads check the timestamp and remove the value once the
 * timestamp has passed. Writes and removals use apply, so they reach disk asynchronously.
 */
package app.logging

import android.app.Application
import android.content.Context

/**
 * A key-value cache on SharedPreferences. A value stored with a time-to-live (in seconds) reads
 * as null once it has expired; the two-argument puts store without one.
 */
open class CacheStorage(application: Application) {
    private val prefs = application.getSharedPreferences("app_cache_storage", Context.MODE_PRIVATE)

    private fun expiryKey(key: String) = "$key.expiresAt"

    /**
     * ttl * 1000L is a Long multiplication, so large TTLs do not overflow Int. With ttl 60 at now
     * 1_000_000 ms the expiry is 1_060_000. No TTL means Long.MAX_VALUE, which never expires.
     */
    private fun expiryFor(ttl: Int?) = if (ttl == null) Long.MAX_VALUE else System.currentTimeMillis() + ttl * 1000L

    private fun store(key: String, ttl: Int?, put: (android.content.SharedPreferences.Editor) -> Unit) {
        val editor = prefs.edit()
        put(editor)
        editor.putLong(expiryKey(key), expiryFor(ttl)).apply()
    }

    // True when the key holds a value that has not expired; an expired one is removed.
    private fun isLive(key: String): Boolean {
        if (!prefs.contains(key)) return false
        // A value with no expiry entry is read with the MAX_VALUE default and so counts as live.
        if (prefs.getLong(expiryKey(key), Long.MAX_VALUE) > System.currentTimeMillis()) return true
        remove(key)
        return false
    }

    /**
     * Only the puts without a TTL are open for subclasses to override.
     */
    open fun putInt(key: String, value: Int) = store(key, null) { it.putInt(key, value) }

    open fun putLong(key: String, value: Long) = store(key, null) { it.putLong(key, value) }

    open fun putString(key: String, value: String) = store(key, null) { it.putString(key, value) }

    fun putInt(key: String, value: Int, ttl: Int) = store(key, ttl) { it.putInt(key, value) }

    fun putLong(key: String, value: Long, ttl: Int) = store(key, ttl) { it.putLong(key, value) }

    fun putString(key: String, value: String, ttl: Int) = store(key, ttl) { it.putString(key, value) }

    fun putBoolean(key: String, value: Boolean, ttl: Int) = store(key, ttl) { it.putBoolean(key, value) }

    /**
     * The 0 default is never returned, because isLive has already confirmed the key exists.
     * Reading a key stored with another type makes SharedPreferences throw ClassCastException.
     */
    fun getInt(key: String): Int? = if (isLive(key)) prefs.getInt(key, 0) else null

    fun getLong(key: String): Long? = if (isLive(key)) prefs.getLong(key, 0L) else null

    fun getString(key: String): String? = if (isLive(key)) prefs.getString(key, null) else null

    fun getBoolean(key: String): Boolean? = if (isLive(key)) prefs.getBoolean(key, false) else null

    fun remove(key: String) {
        // The value and its expiry entry are removed together, so no expiry entry outlives its
        // value.
        prefs.edit().remove(key).remove(expiryKey(key)).apply()
    }

    fun clear() {
        // Clears the whole file, expiry entries included.
        prefs.edit().clear().apply()
    }
}
