/*
 * Declares the asynchronous recommendation call; results come back through the callback, not a
 * return value.
 */
package recommendation

import org.json.JSONObject

/** Fetches recommendations for a scenario, optionally for a product. */
interface RecommendationApi {
    fun fetchRecommendation(scenarioId: String, productId: String?, params: JSONObject?, callback: (JSONObject) -> Unit)
}
