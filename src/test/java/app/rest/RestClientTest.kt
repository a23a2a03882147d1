/*
 * Drives RestClient's get and post against a local HttpServer whose reply depends on the path.
 * Each request is recorded as one line: method, URI, Content-Type, X-App and body. call passes two
 * callbacks and waits up to ten seconds for whichever fires. A null success is queued as a marker
 * string, because LinkedBlockingQueue refuses null, and turned back into null for the caller.
 */
package app.rest

import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RestClientTest {
    private val received = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each path answers with its status and body; the request is recorded.
        createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            // A missing header prints as null, so each recorded line always has all five parts.
            received.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Content-Type")} ${exchange.requestHeaders.getFirst("X-App")} $body")
            // The late path answers only after 1.5 s.
            if (exchange.requestURI.path == "/late") Thread.sleep(1500)
            // Any other path, such as /named, answers 200 with the text IOException.
            val (status, reply) = when (exchange.requestURI.path) {
                "/late" -> 200 to """{"ok":true}"""
                "/json" -> 200 to """{"ok":true}"""
                "/empty" -> 200 to ""
                "/missing" -> 404 to "not here"
                "/bad" -> 200 to "{oops"
                else -> 200 to "IOException"
            }
            val bytes = reply.toByteArray()
            // -1 sends no body, which is how /empty replies.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val client = RestClient()

    @After
    fun tearDown() = server.stop(0)

    /** Runs one request and returns what reached the response or the error callback. */
    private fun call(request: RestService.((JSONObject?) -> Unit, (Throwable) -> Unit) -> Unit): Any? {
        val result = LinkedBlockingQueue<Any>()
        // request runs the given lambda with client as its receiver, so tests call get and post
        // directly.
        client.request({ result.add(it ?: "null response") }, { result.add(it) })
        return result.poll(10, TimeUnit.SECONDS).let { if (it == "null response") null else it }
    }

    @Test
    fun getAndPostExchangeJson() {
        val reply = call { ok, err -> get("$base/json", mapOf("X-App" to "7"), ok, err) } as JSONObject
        assertTrue(reply.getBoolean("ok"))
        // A GET sends no Content-Type, so the header reads null, and its body is empty.
        assertEquals("GET /json null 7 ", received.take())

        // A POST with a JSON object body is sent as application/json; the response is not checked.
        call { ok, err -> post("$base/json", null, JSONObject().put("a", 1), ok, err, 1000, 1000) }
        assertEquals("""POST /json application/json null {"a":1}""", received.take())
    }

    @Test
    fun repliesThatAreNotJsonObjectsAreErrorsExceptAnEmptyBody() {
        // An empty 200 body reaches the success callback as null.
        assertNull(call { ok, err -> get("$base/empty", null, ok, err) })
        val status = call { ok, err -> get("$base/missing", null, ok, err) } as RestService.HttpStatusException
        // A 404 becomes HttpStatusException, with the status and body as its message.
        assertEquals("404 not here", status.message)
        // Invalid JSON in a 200 reply goes to the error callback.
        assertTrue(call { ok, err -> get("$base/bad", null, ok, err) } is JSONException)
        // A body that names a mapped failure is reported as that failure.
        assertTrue(call { ok, err -> get("$base/named", null, ok, err) } is IOException)
    }

    @Test
    fun transportFailuresMapToTheirExceptions() {
        // Binds a free port and closes it at once, so nothing listens there.
        val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val unreachable = call { ok, err -> get("http://127.0.0.1:$closedPort/", null, ok, err) }
        // The class must be exactly IOException, not a subclass such as ConnectException.
        assertEquals(IOException::class.java, unreachable!!.javaClass)
        assertTrue(call { ok, err -> get("not a url", null, ok, err) } is MalformedURLException)
        // The read timeout reaches the connection: a late answer is a timeout, not a reply.
        assertTrue(call { ok, err -> get("$base/late", null, ok, err, 1000, 300) } is IOException)
    }
}
