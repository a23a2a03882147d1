/*
 * Implements the recommendation call on RestService's asynchronous POST.
 */
package recommendation

import app.logging.Logger
import app.rest.RestService
import org.json.JSONObject

/**
 * POSTs {"appId", "clientId", "scenarioId", "productId", "params"} to the recommendation [url] (the
 * remote config's third value). The reply, e.g. {"scenarioId", "modelId", "recId", "items": [...],
 * "expType"}, goes to the callback (an empty body as an empty object); an error is only logged.
 */
class RecommendationApiImpl(
    private val url: String,
    private val appId: String?,
    private val clientId: Long?,
    private val restService: RestService
) : RecommendationApi {

    override fun fetchRecommendation(scenarioId: String, productId: String?, params: JSONObject?, callback: (JSONObject) -> Unit) {
        // org.json's put with null removes the key, so a null id, product or params is left out of
        // the body. For example, no productId means the body has no productId key.
        val body = JSONObject()
            .put("appId", appId)
            .put("clientId", clientId)
            .put("scenarioId", scenarioId)
            .put("productId", productId)
            .put("params", params)
        // The callback runs only on success. On failure it is never called and only the log sees
        // the error.
        restService.post(url, null, body, { reply -> callback(reply ?: JSONObject()) }, { e ->
            Logger.warnThrowable(e, "Error fetching recommendation for scenario %s", scenarioId)
        })
    }
}
