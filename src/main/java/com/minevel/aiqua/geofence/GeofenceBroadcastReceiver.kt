/*
 * Receives geofencing broadcasts from Google Play services and turns each enter or exit transition
 * into an analytics event. onReceive drops null input and events that report an error, then hands
 * the event to processGeofencingEvent. That method keeps the broadcast alive with goAsync, loads
 * the stored geofences on the IO dispatcher and matches them to the triggering geofences by id. It
 * then calls logTransitionEvent for each match and resumes the SDK session. logTransitionEvent
 * builds the JSON payload from the triggering location and the stored geofence.
 */
package com.minevel.aiqua.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.aiqua.sdk.AiquaSdk
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
import com.google.android.gms.location.GeofencingEvent
import geofencing.GeofenceErrorMessages
import geofencing.GeofenceStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.Logger
import model.StoredGeofence
import org.json.JSONObject

internal class GeofenceBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    if (context != null && intent != null) {
      val geofenceEvent = GeofencingEvent.fromIntent(intent)
      if (geofenceEvent == null) {
        Logger.warn("Get geofencing event failed: %s", intent)
        return
      } else if (geofenceEvent.hasError()) {
        // The numeric error code is turned into readable text for the log, and no geofence is
        // processed for this event.
        val errorMessage = GeofenceErrorMessages.describe(geofenceEvent.getErrorCode())
        Logger.debug("Get geofencing event but error: %s", errorMessage)
        return
      }
      processGeofencingEvent(context, geofenceEvent)
    } else {
      Logger.warn("onReceive but invalid: %s, %s", context, intent)
    }
  }

  private fun processGeofencingEvent(context: Context, event: GeofencingEvent) {
    val triggeringGeofences = event.getTriggeringGeofences()
    // A null or empty trigger list ends the work here, before goAsync is called, so there is no
    // pending result left to finish.
    if (triggeringGeofences != null && !triggeringGeofences.isEmpty()) {
      // onReceive returns before this coroutine finishes, so the broadcast is kept pending until it
      // ends and the process is not killed meanwhile. Only the storage load leaves the main thread.
      val pendingResult = goAsync()
      CoroutineScope(Dispatchers.Main).launch {
        val transition = event.getGeofenceTransition()
        Logger.info("Start processing geofencing event: %s, %d", triggeringGeofences, transition)
        // Other transition values skip storage and logging, but the completion handler still
        // finishes the broadcast.
        if (transition == GEOFENCE_TRANSITION_ENTER || transition == GEOFENCE_TRANSITION_EXIT) {
          val storedGeofences = withContext(Dispatchers.IO) {
            GeofenceStorage(context).loadGeofences()
          }
          for (triggeredGeofence in triggeringGeofences) {
            // Stored geofence ids are matched against the request id as text
            val storedGeofence = storedGeofences?.find { it.getId().toString() == triggeredGeofence.getRequestId() }
            if (storedGeofence != null) {
              logTransitionEvent(context, storedGeofence, event)
            } else {
              Logger.warn("No matched geofence in local storage for id: %s", triggeredGeofence.getRequestId())
            }
          }
          Logger.info("Before flushing geofencing events")
          // This runs once per event, after every trigger has been handled, even when none of them
          // matched a stored geofence.
          AiquaSdk.getInstance(context).resumeSession()
        }
      }.invokeOnCompletion { pendingResult.finish() }
    } else {
      Logger.debug("No geofence trigger found")
    }
  }

  /**
   * Maps the transition to a log label and an event name. Callers pass only enter or exit events.
   */
  private fun logTransitionEvent(context: Context, geofence: StoredGeofence, event: GeofencingEvent) {
    var transitionName = ""
    var eventName = ""
    when (event.getGeofenceTransition()) {
      GEOFENCE_TRANSITION_ENTER -> {
        transitionName = "GEOFENCE_TRANSITION_ENTER"
        eventName = "geofence_enter"
      }
      GEOFENCE_TRANSITION_EXIT -> {
        transitionName = "GEOFENCE_TRANSITION_EXIT"
        eventName = "geofence_exit"
      }
    }
    try {
      // When the event has no triggering location, no event is recorded for this geofence.
      event.getTriggeringLocation()?.let { location ->
        Logger.info("Receive %s triggered by geofence: %d | %s", transitionName, geofence.getId(), geofence.getName())
        val eventValues = JSONObject().apply {
          put("latitude", location.latitude)
          put("longitude", location.longitude)
          put("altitude", location.altitude)
          put("accuracy", location.accuracy)
          put("speed", location.speed)
          // Location time is in milliseconds and is sent in whole seconds; for example, 12345 ms
          // becomes 12.
          put("timestamp", location.time / 1000)
          // Id, latitude, longitude and radius are joined by pipes into one string, alongside the
          // same values as separate fields.
          put("geofence_config", "${geofence.getId()}|${geofence.getLatitude()}|${geofence.getLongitude()}|${geofence.getRadius()}")
          put("geofence_id", geofence.getId())
          put("geofence_name", geofence.getName())
          put("geofence_latitude", geofence.getLatitude())
          put("geofence_longitude", geofence.getLongitude())
          put("geofence_radius", geofence.getRadius())
        }
        AiquaSdk.getInstance(context).logEventWithParams(eventName, eventValues)
      }
    } catch (e: Throwable) {
      Logger.error(e, "Exception in logGeofenceTransitionEvent")
    }
  }
}
