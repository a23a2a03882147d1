/*
 * Runs EventUploader and ConfigFetcher against a local HTTP server on a port the system picks. The
 * handler records each request's URI and body, then blocks on replies until the test queues an
 * answer, so every test adds its reply before the call that needs it. RestClient gets an executor
 * that runs each callback and then releases answered. nextRequest waits on that before reading
 * what the server recorded.
 */
package aiqua

import app.rest.RestClient
import app.rest.RestService
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remoteconfig.ConfigFetcher
import session.SessionStore
import upload.EventUploader
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /** What the local server received: the request URI and body. */
    private val requests = LinkedBlockingQueue<Pair<String, String>>()

    /** The next replies as (status, body); an empty body is sent as none. */
    private val replies = LinkedBlockingQueue<Pair<Int, String>>()
    /**
     * Port 0 lets the system choose a free port; base reads the chosen port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString() to exchange.requestBody.readBytes().decodeToString())
            val (status, body) = replies.take()
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no response body; otherwise the exact byte
            // count is sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /** Released after each RestClient callback has run. */
    private val answered = Semaphore(0)
    private val rest: RestService = RestClient { callback -> callback.run(); answered.release() }

    @After
    fun stopServer() = server.stop(0)

    private fun nextRequest(): Pair<String, String> {
        // Ten seconds are allowed for the callback; by then the request is already queued, since
        // the handler records it before replying.
        assertTrue(answered.tryAcquire(10, TimeUnit.SECONDS))
        return requests.poll(1, TimeUnit.SECONDS)!!
    }

    @Test
    fun failedUploadKeepsItsBatchForTheNextOne() {
        val app = RuntimeEnvironment.getApplication()
        // The upload URL points at the local server.
        val uploader = EventUploader(app, rest, 5L, 15L, SessionStore.getInstance(app), "$base/upload")
        uploader.enqueue(JSONObject().put("eventName", "first"))
        // A 500 reply makes the first flush fail.
        replies.add(500 to "")
        uploader.flush()
        assertEquals("first", JSONObject(nextRequest().second).getJSONArray("events").getJSONObject(0).getString("eventName"))

        replies.add(200 to "")
        uploader.flush()
        // The second flush sends the same single event again: one entry, neither empty nor
        // doubled.
        val resent = JSONObject(nextRequest().second).getJSONArray("events")
        assertEquals(1, resent.length())
        assertEquals("first", resent.getJSONObject(0).getString("eventName"))
    }

    @Test
    fun remoteConfigReplyWithoutValuesIsAnError() {
        val configs = LinkedBlockingQueue<Any>()
        // A 200 reply whose object has no values key.
        replies.add(200 to """{"other": 1}""")
        ConfigFetcher("$base/mobile", "app-1", rest).fetch({ configs.add(it) }, { configs.add(it) })
        nextRequest()
        // The error callback, not the success one, receives a JSONException.
        assertTrue(configs.poll() is JSONException)
    }
}
