package app.rest

import org.json.JSONObject

/**
 * A REST service that exchanges JSON over HTTP.
 */
interface RestService {
  /**
   * Send an HTTP GET to a URL.
   * @param url The URL to GET
   * @param headers A map of static headers to send or null
   * @param response An up-call for the response JSON object, or null for an empty body
   * @param error An up-call for a Throwable
   * @param connect_timeout_ms The connection timeout, or null for the default
   * @param read_timeout_ms The read timeout, or null for the default
   */
  operator fun get(url: String,
                   headers: Map<String, String>?,
                   response: (JSONObject?) -> Unit,
                   error: (Throwable) -> Unit,
                   connect_timeout_ms: Int? = null,
                   read_timeout_ms: Int? = null)

  /**
   * Sends an HTTP POST to a URL with JSON content.
   * @param url The URL to POST to
   * @param headers A map of static headers to send or null
   * @param body The body JSON to send or null
   * @param response An up-call for the response JSON object, or null for an empty body
   * @param error An up-call for a Throwable
   * @param connect_timeout_ms The connection timeout, or null for the default
   * @param read_timeout_ms The read timeout, or null for the default
   */
  fun post(url: String,
           headers: Map<String, String>?,
           body: JSONObject?,
           response: (JSONObject?) -> Unit,
           error: (Throwable) -> Unit,
           connect_timeout_ms: Int? = null,
           read_timeout_ms: Int? = null)

  /**
   * The message is the code, a space, then the text: (500, "oops") gives "500 oops". A null status
   * from Java gives "500 null".
   */
  class HttpStatusException(private val  status_code: Int,
                            private val status: String
  ) : Exception(StringBuilder().append(status_code).append(" ").append(status).toString())

  /**
   * Carries the raw response text when a failure cannot be mapped to a known exception.
   */
  class ResponseBodyException(message: String) : Exception(message)
}
