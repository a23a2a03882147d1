/*
 * A fun interface, so a Kotlin lambda can stand in for it.
 */
package core

import org.json.JSONObject

/** Receives the reply of a recommendation request. */
fun interface RecommendationCallback {
    fun onRecommendation(recommendation: JSONObject)
}
