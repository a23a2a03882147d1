/*
 * Reads the stored user data through UserDataStore and turns its geofence objects into
 * StoredGeofence values, returning null instead of throwing on a JSON error.
 */
package geofencing

import android.content.Context
import app.json.getJsonObjectList
import app.logging.Logger
import model.StoredGeofence
import org.json.JSONException
import user.UserDataStore

/**
 * The geofences the SDK keeps: the "geofences" array of the stored user server reply. Reading it
 * touches storage, so callers run it off the main thread.
 */
class GeofenceStorage(context: Context) {
    private val userData = UserDataStore(context)

    /** The stored geofences (empty when there are none), or null when they can't be read. */
    fun loadGeofences(): List<StoredGeofence>? = try {
        // No stored data gives an empty list. One entry lacking an id or coordinate throws in
        // fromJson, so the whole load returns null.
        val geofences = userData.load()?.getJsonObjectList("geofences").orEmpty()
        geofences.map { StoredGeofence.fromJson(it) }
    } catch (e: JSONException) {
        Logger.error(e, "Stored geofences can't be read")
        null
    }
}
