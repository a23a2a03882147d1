/*
 * Builds the config URL and turns the reply into a RemoteConfig. Parse failures go to the same
 * error callback as network ones.
 */
package remoteconfig

import app.rest.RestService
import org.json.JSONException
import java.net.URLEncoder

/**
 * Fetches the remote config for an app: GET [url]?appId=<appId>. The callbacks run on the
 * RestService's thread; an error or a reply without "values" goes to the error callback.
 */
class ConfigFetcher(private val url: String, private val appId: String, private val restService: RestService) {

    fun fetch(onSuccess: (RemoteConfig) -> Unit, onError: (Throwable) -> Unit) {
        // A URL that already has a query, e.g. one ending in "?v=2", gets "&appId=" appended, and
        // one without gets "?appId="; the id is URL-encoded either way.
        val separator = if (url.contains('?')) "&" else "?"
        restService.get(url + separator + "appId=" + URLEncoder.encode(appId, "UTF-8"), null, { reply ->
            val config = try {
                // A null reply becomes a JSONException, so it takes the same error path as a reply
                // without values.
                RemoteConfig.fromJson(reply ?: throw JSONException("Empty remote config"))
            } catch (e: JSONException) {
                onError(e)
                null
            }
            config?.let(onSuccess)
        }, onError)
    }
}
