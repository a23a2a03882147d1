/*
 * Wraps one HttpURLConnection round trip behind a builder. The setters only record headers,
 * timeouts and a socket factory. [execute] opens a fresh connection each time, applies them,
 * writes the JSON body and reads the status and text, while the companion picks the method and
 * names failures.
 */
package http

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.cert.CertPathValidatorException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * One HTTP request on HttpURLConnection. It connects only in [execute], so the same request can
 * run again, e.g. after [security] was set. [execute] never throws: a request that got no status
 * gives code -1 and the failure's name as its text.
 */
class HttpRequest private constructor(private val method: String, private val url: String, private val body: JSONObject?) {

    class Response(val code: Int, val responseText: String)

    /**
     * Insertion order is kept, so headers are set in the order given. A later call with the same
     * name replaces the value, and a null value is skipped when sending.
     */
    private val headers = LinkedHashMap<String, String?>()
    /**
     * A null timeout leaves the connection's default untouched.
     */
    private var connectTimeout: Int? = null
    private var readTimeout: Int? = null
    private var socketFactory: SSLSocketFactory? = null

    fun header(name: String, value: String?): HttpRequest = apply { headers[name] = value }

    fun connectTimeout(ms: Int): HttpRequest = apply { connectTimeout = ms }

    fun readTimeout(ms: Int): HttpRequest = apply { readTimeout = ms }

    fun security(factory: SSLSocketFactory): HttpRequest = apply { socketFactory = factory }

    fun execute(): Response {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                this@HttpRequest.connectTimeout?.let { connectTimeout = it }
                this@HttpRequest.readTimeout?.let { readTimeout = it }
                // The factory only applies to HTTPS; on a plain HTTP connection the cast gives
                // null and the factory is ignored.
                socketFactory?.let { (this as? HttpsURLConnection)?.sslSocketFactory = it }
                headers.forEach { (name, value) -> if (value != null) setRequestProperty(name, value) }
            }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // A 2xx status reads the normal stream and anything else the error stream, which can
            // be null. A missing stream gives an empty text, e.g. a 404 with no body yields code
            // 404 and no text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            Response(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } catch (t: Throwable) {
            Response(-1, failureName(t))
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        @JvmStatic
        fun get(url: String) = HttpRequest("GET", url, null)

        @JvmStatic
        fun post(url: String, body: JSONObject) = HttpRequest("POST", url, body)

        // The name RestClient maps back to an exception. Android wraps a certificate failure in
        // an SSLHandshakeException, so the whole cause chain is searched.
        private fun failureName(t: Throwable): String {
            // The chain starts at the thrown throwable and follows causes. The order of the checks
            // sets precedence, so a certificate failure wrapped in an IOException is reported as
            // CertPathValidatorException.
            val chain = generateSequence(t) { it.cause }.toList()
            return when {
                chain.any { it is OutOfMemoryError } -> "OutOfMemoryError"
                chain.any { it is MalformedURLException } -> "MalformedURLException"
                chain.any { it is CertPathValidatorException } -> "CertPathValidatorException"
                chain.any { it is IOException } -> "IOException"
                else -> t.toString()
            }
        }
    }
}
