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
import prefs.PreferenceRepository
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
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString() to exchange.requestBody.readBytes().decodeToString())
            val (status, body) = replies.take()
            val bytes = body.toByteArray()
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
        assertTrue(answered.tryAcquire(10, TimeUnit.SECONDS))
        return requests.poll(1, TimeUnit.SECONDS)!!
    }

    @Test
    fun uploaderSendsItsBatchAndKeepsItOnFailure() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceRepository.preferences(app).edit().putString("appId", "app-1").commit()
        val session = SessionStore.getInstance(app).apply { startSession() }
        val uploader = EventUploader(app, rest, 5L, 15L, session, "$base/upload")
        uploader.enqueue(JSONObject().put("eventName", "first"))
        uploader.addProperty("city", "Osaka")
        uploader.updateUser(JSONObject().put("email", "a@b.example"))

        replies.add(500 to "")
        uploader.flush()
        val (uri, failedBody) = nextRequest()
        assertEquals("/upload", uri)
        val failed = JSONObject(failedBody)
        assertEquals("app-1", failed.getString("appId"))
        assertEquals(session.sessionId, failed.getString("sessionId"))
        assertEquals("first", failed.getJSONArray("events").getJSONObject(0).getString("eventName"))
        assertEquals("Osaka", failed.getJSONObject("properties").getString("city"))
        assertEquals("a@b.example", failed.getJSONObject("user").getString("email"))

        replies.add(200 to "")
        uploader.flush()
        val resent = JSONObject(nextRequest().second).getJSONArray("events")
        assertEquals(1, resent.length())
        assertEquals("first", resent.getJSONObject(0).getString("eventName"))

        replies.add(200 to "{}")
        uploader.enqueue(JSONObject().put("eventName", "second"))
        uploader.flush()
        val next = JSONObject(nextRequest().second).getJSONArray("events")
        assertEquals(1, next.length())
        assertEquals("second", next.getJSONObject(0).getString("eventName"))
    }

    @Test
    fun configFetcherReadsTheValuesAndReportsErrors() {
        val configs = LinkedBlockingQueue<Any>()
        val fetcher = ConfigFetcher("$base/mobile", "app 1", rest)
        fun fetch(status: Int, body: String): Any {
            replies.add(status to body)
            fetcher.fetch({ configs.add(it) }, { configs.add(it) })
            assertEquals("/mobile?appId=app+1", nextRequest().first)
            return configs.poll()!!
        }

        val config = fetch(200, """{"values": {"one": "a", "three": "http://rec.example/r", "five": null}, "flag": true}""")
                as remoteconfig.RemoteConfig
        assertEquals("a", config.values.one)
        assertEquals(null, config.values.two)
        assertEquals("http://rec.example/r", config.values.three)
        assertEquals(null, config.values.five)
        assertTrue(config.json.getBoolean("flag"))

        assertTrue(fetch(503, "") is RestService.HttpStatusException)
        assertTrue(fetch(200, """{"other": 1}""") is JSONException)
    }
}
