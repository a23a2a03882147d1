/*
 * Holds one geofence's values, parsed from its stored JSON and exposed only through get methods.
 */
package model

import org.json.JSONObject

/**
 * A geofence kept by the SDK: {"id", "name", "latitude", "longitude", "radius" (whole metres)}. Its
 * values are read through get methods, Java style.
 */
class StoredGeofence(
    private val id: Long,
    private val name: String,
    private val latitude: Double,
    private val longitude: Double,
    private val radius: Int
) {
    fun getId(): Long = id

    fun getName(): String = name

    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude

    fun getRadius(): Int = radius

    companion object {
        /**
         * id, latitude, longitude and radius are required and throw JSONException when absent. A
         * missing name becomes empty text, and getInt truncates a fractional radius, e.g. 150.7
         * gives 150.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): StoredGeofence = StoredGeofence(
            json.getLong("id"), json.optString("name"),
            json.getDouble("latitude"), json.getDouble("longitude"), json.getInt("radius")
        )
    }
}
