/*
 * Drives the SDK's geofence path end to end. Starting with app id "geo" makes the SDK register the
 * geofences from its user data. The tests then send the registered PendingIntent, filled with the
 * extras Play services would add, and read both the locally stored events and the uploads. Each
 * test starts in a new process with the location permission granted, and the second test withdraws
 * it before start.
 */
package aiqua

import aiqua.AiquaStubs.event
import aiqua.AiquaStubs.flush
import aiqua.AiquaStubs.start
import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import com.minevel.aiqua.geofence.GeofenceBroadcastReceiver
import db.DbAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import support.waitFor

/** Geofence transitions that Play services delivers to the manifest's receiver, against the stand-in's "geo" data. */
@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only geofence events from the local database, read from time 0, so both their order and what
     * was kept before upload can be checked.
     */
    private fun stored() = DbAdapter.getInstance(app).getEventsSince(0).filter { it.name.startsWith("geofence_") }

    @Before
    fun newProcess() {
        AiquaStubs.reset(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** The receiver's PendingIntent that the SDK handed to Play services, or null. */
    private fun registered(): PendingIntent? =
        PendingIntent.getBroadcast(app, 0, Intent(app, GeofenceBroadcastReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)

    /** Play services fills the SDK's PendingIntent with the event's extras and sends it. */
    private fun deliver(fill: Intent.() -> Unit) = registered()!!.send(app, 0, Intent().apply(fill))

    /**
     * Builds the extras the way GeofencingEvent reads them: the transition, each geofence
     * serialized to bytes in an ArrayList, and the triggering location. Every delivered geofence
     * has the same region, so the parameters checked later must come from the SDK's stored
     * geofences, matched by request id.
     */
    private fun deliver(transition: Int, vararg requestIds: String) = deliver {
        putExtra("com.google.android.location.intent.extra.transition", transition)
        putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(requestIds.map {
            val geofence = Geofence.Builder().setRequestId(it).setCircularRegion(35.6595, 139.7005, 100f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(0).setTransitionTypes(transition).build()
            SafeParcelableSerializer.serializeToBytes(geofence as SafeParcelable)
        }))
        putExtra("com.google.android.location.intent.extra.triggering_location", Location("fused").apply {
            latitude = 35.6594
            longitude = 139.7004
            altitude = 38.0
            accuracy = 12f
            speed = 1.5f
            // This is in milliseconds. The event's timestamp is whole seconds, so
            // 1_700_000_005_432 becomes 1_700_000_005 with the fraction dropped.
            time = 1_700_000_005_432
        })
    }

    /**
     * An enter for id 7 and an exit for id 8 each become a geofence event whose parameters join
     * the triggering location with the stored geofence.
     */
    @Test
    fun enterAndExitAreLoggedAndUploaded() {
        val sdk = start(app, "geo")
        // The user data's geofences are handed to Play services with the receiver's PendingIntent.
        assertTrue(waitFor { registered() != null })
        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "7")
        // No flush: the receiver's resumeSession uploads it.
        assertTrue(waitFor { event("geofence_enter") != null })
        // The receiver kept its broadcast, and so its process, until the event was handled.
        val receiver = shadowOf(shadowOf(app).registeredReceivers.single { it.broadcastReceiver is GeofenceBroadcastReceiver }.broadcastReceiver)
        // wentAsync shows that goAsync was called; the pending result's future completes once
        // finish is called on it.
        assertTrue(receiver.wentAsync())
        assertTrue(waitFor { shadowOf(receiver.originalPendingResult).future.isDone })
        deliver(Geofence.GEOFENCE_TRANSITION_EXIT, "8")
        // Its resumeSession may meet the enter upload still on its way, which makes it wait for the next.
        assertTrue(waitFor { stored().size == 2 })
        flush(sdk) { event("geofence_exit") != null }
        val enter = event("geofence_enter")!!.getJSONObject("parameters")
        assertEquals(35.6594, enter.getDouble("latitude"), 1e-9)
        assertEquals(139.7004, enter.getDouble("longitude"), 1e-9)
        assertEquals(38.0, enter.getDouble("altitude"), 0.0)
        assertEquals(12.0, enter.getDouble("accuracy"), 0.0)
        assertEquals(1.5, enter.getDouble("speed"), 0.0)
        assertEquals(1_700_000_005L, enter.getLong("timestamp"))
        // The config string is the id, latitude, longitude and radius joined by bars.
        assertEquals("7|35.6595|139.7005|100", enter.getString("geofence_config"))
        assertEquals(7L, enter.getLong("geofence_id"))
        assertEquals("Flagship store", enter.getString("geofence_name"))
        assertEquals(35.6595, enter.getDouble("geofence_latitude"), 0.0)
        assertEquals(139.7005, enter.getDouble("geofence_longitude"), 0.0)
        assertEquals(100, enter.getInt("geofence_radius"))
        val exit = event("geofence_exit")!!.getJSONObject("parameters")
        // Exit 8's region here differs from the region that was delivered, which shows the
        // parameters come from the stored geofence.
        assertEquals("8|35.6581|139.7017|50", exit.getString("geofence_config"))
        assertEquals("Station kiosk", exit.getString("geofence_name"))
        assertEquals(listOf("geofence_enter" to 7L, "geofence_exit" to 8L),
            stored().map { it.name to it.params!!.getLong("geofence_id") })
    }

    /**
     * Without the permission nothing is handed to Play services. The receiver later skips error
     * intents, dwell transitions and ids it does not store.
     */
    @Test
    fun withoutThePermissionNoneIsRegisteredAndErrorsUnknownIdsAndOtherTransitionsAreSkipped() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sdk = start(app, "geo")
        assertNull(registered())
        // Once granted, the next user data registers them; Play services' failure here is only logged.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The deliver calls below assert that the receiver's PendingIntent exists after this
        // attempt.
        sdk.refreshUserData(false, false, null)
        assertTrue(waitFor { ShadowLog.getLogs().any { it.msg.startsWith("Geofences not registered") } })
        // An intent that carries only an error code and no transition.
        deliver { putExtra("gms_error_code", 1000) }
        // Dwell is neither enter nor exit, so nothing is logged for it.
        deliver(Geofence.GEOFENCE_TRANSITION_DWELL, "7")
        // The unknown id comes first in the list; the known 8 is still logged.
        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "99", "8")
        assertTrue(waitFor { event("geofence_enter") != null })
        // Only the known geofence of the enter transition was logged; the error and the unknown id were told.
        assertEquals(listOf("geofence_enter" to 8L), stored().map { it.name to it.params!!.getLong("geofence_id") })
        val logs = ShadowLog.getLogs().map { it.msg }
        assertTrue(logs.contains("Get geofencing event but error: geofencing is not available (1000), e.g. location is off"))
        assertTrue(logs.contains("No matched geofence in local storage for id: 99"))
    }
}
