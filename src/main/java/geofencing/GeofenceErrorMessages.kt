/*
 * Turns a geofencing status code into a log text. Any code other than the three listed gets a
 * generic text that still carries the number.
 */
package geofencing

/** Texts for the geofencing error codes of Play services' GeofenceStatusCodes. */
object GeofenceErrorMessages {
    @JvmStatic
    fun describe(errorCode: Int): String = when (errorCode) {
        1000 -> "geofencing is not available (1000), e.g. location is off"
        1001 -> "too many geofences registered (1001)"
        1002 -> "too many pending intents registered (1002)"
        else -> "unknown geofencing error ($errorCode)"
    }
}
