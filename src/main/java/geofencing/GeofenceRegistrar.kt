/*
 * Re-registers the SDK's stored geofences with Play services' geofencing client. [register] checks
 * the location permission and reads the geofences through GeofenceStorage. It then removes
 * whatever the shared PendingIntent had registered and adds one enter-and-exit geofence per stored
 * one under that same PendingIntent. Because removal and addition both name the same intent, each
 * call replaces the whole set rather than adding to it.
 */
package geofencing

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.logging.Logger
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.minevel.aiqua.geofence.GeofenceBroadcastReceiver
import model.StoredGeofence

/**
 * Hands the stored geofences to Play services, which sends their transitions to
 * [GeofenceBroadcastReceiver] through one broadcast PendingIntent.
 */
class GeofenceRegistrar(private val context: Context) {

    /**
     * Replaces the registered geofences with those of the stored user data. Needs
     * ACCESS_FINE_LOCATION, which the host asks for; failures are only logged.
     */
    fun register() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.warn("Geofences skipped: ACCESS_FINE_LOCATION is not granted")
            return
        }
        // A null result (unreadable data) is treated like an empty list, so the call still removes
        // the old set and then returns.
        val geofences = GeofenceStorage(context).loadGeofences().orEmpty()
        val client = LocationServices.getGeofencingClient(context)
        val intent = pendingIntent()
        // The old set goes first (Play services runs the calls in order), so none is left when the
        // data holds no geofences.
        client.removeGeofences(intent).addOnFailureListener { e ->
            Logger.warnThrowable(e, "Geofences not removed")
        }
        if (geofences.isEmpty()) return
        // One geofence per stored one, its id as the request id that the receiver matches.
        val request = GeofencingRequest.Builder()
        for (geofence in geofences) {
            request.addGeofence(toGeofence(geofence))
        }
        Logger.info("Registering %d geofences", geofences.size)
        client.addGeofences(request.build(), intent).addOnFailureListener { e ->
            Logger.warnThrowable(e, "Geofences not registered")
        }
    }

    /**
     * The request id is the stored id as text, e.g. id 42 becomes "42", and the whole-metre radius
     * is widened to the float the builder takes. The geofences never expire on their own; the next
     * register call replaces them.
     */
    private fun toGeofence(geofence: StoredGeofence): Geofence = Geofence.Builder()
        .setRequestId(geofence.getId().toString())
        .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius().toFloat())
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
        .build()

    /** The receiver's PendingIntent; Play services fills in its extras, so it is mutable from API 31. */
    private fun pendingIntent(): PendingIntent {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        // Request code 0 and the same receiver intent on every call give the same PendingIntent
        // each time. That is what lets removeGeofences reach the set an earlier call added.
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }
}
