/*
 * Test helpers that reset the SDK between tests, start it against the stubs server and read back
 * what it uploaded. reset drops the SDK's static state before each test. start records how many
 * uploads the server already holds, so uploads, events and event only see those of the current
 * test. flush keeps asking the SDK to flush until the wanted upload appears.
 */
package aiqua

import android.app.Application
import android.os.Bundle
import app.logging.AppLifecycle
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.InAppManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import support.STUBS_URL
import support.received
import support.waitFor
import user.UserDataStore

/** The AiQua backend's stand-in (stubs/aiqua-backend.js) as the AiQua tests use it. */
object AiquaStubs {
    /**
     * Read when the object is first used, before any test's SDK installs its own handler, so reset
     * can put it back.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Number of uploads the server had logged when start ran; uploads drops those earlier ones.
     */
    private var uploadsFrom = 0

    /** The batches uploaded since [start], oldest first. */
    fun uploads(): List<JSONObject> = received("aiqua", "upload").drop(uploadsFrom).map { it.getJSONObject("body") }

    /** The events of those batches, oldest first. */
    fun events(): List<JSONObject> =
        uploads().flatMap { b -> b.getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }

    /** The last uploaded event named [name], or null. */
    fun event(name: String): JSONObject? = events().lastOrNull { it.getString("eventName") == name }

    /** Flushes [sdk]'s events until [done] holds (an upload on its way makes a flush wait for the next). */
    fun flush(sdk: AiquaSdk, done: () -> Boolean) = check(waitFor { sdk.flushEvents(); done() }) { "not uploaded" }

    /**
     * A fresh process: the SDK's static state dropped, the default crash handler back, and the
     * manifest's aiqua_server_url pointing the SDK at the stand-in. Earlier tests' SDKs keep their
     * request threads: it first waits until each waits for work, so none of their callbacks reaches
     * this test's SDK.
     */
    fun reset(app: Application) {
        val requestThreads = { Thread.getAllStackTraces().keys.filter { it.name == "RESTClient" } }
        check(waitFor { requestThreads().all { it.state == Thread.State.WAITING } }) { "requests still running" }
        // Nulling these statics makes the next init and getInstance build everything anew, as in a
        // fresh process.
        for (name in listOf("instance", "appSettings", "inAppManager", "appId")) {
            AiquaSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        InAppManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Without clearing, lifecycle listeners of earlier SDKs would still get this test's
        // activity callbacks.
        AppLifecycle::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .let { (it.get(AppLifecycle.getInstance()) as MutableList<*>).clear() }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("aiqua_server_url", STUBS_URL) }
    }

    /** The host's start: init and initializeWithConfig for [appId], then the SDK once its user data came. */
    fun start(app: Application, appId: String = "demo"): AiquaSdk {
        uploadsFrom = received("aiqua", "upload").size
        AiquaSdk.init(app)
        AiquaSdk.initializeWithConfig(app, "key", "secret", appId, "sender")
        // Stored user data shows that the init's user request was answered, so its campaigns and
        // geofences are in place when the test goes on.
        check(waitFor { UserDataStore(app).load() != null }) { "no user data" }
        return AiquaSdk.getInstance(app)
    }
}
