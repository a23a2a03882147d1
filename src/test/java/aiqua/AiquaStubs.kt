package aiqua

import android.app.Application
import android.os.Bundle
import android.os.Looper
import app.logging.AppLifecycle
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.InAppManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import user.UserDataStore
import java.net.URL

/** The AiQua backend's stand-in (stubs/aiqua-backend.js) as the AiQua tests use it. */
object AiquaStubs {
    /** The stand-ins' address, on the port stubs/with-stubs.sh starts them on. */
    val BASE = "http://127.0.0.1:${System.getenv("CYMENIA_STUBS_PORT") ?: "8731"}"
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    /** What the stand-in's [route] ("config", "user", "upload", "images", ...) received, oldest first. */
    fun received(route: String): List<JSONObject> =
        JSONObject(URL("$BASE/_received").readText()).getJSONObject("aiqua").optJSONArray(route)
            .let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }

    private var uploadsFrom = 0

    /** The batches uploaded since [start], oldest first. */
    fun uploads(): List<JSONObject> = received("upload").drop(uploadsFrom).map { it.getJSONObject("body") }

    /** The events of those batches, oldest first. */
    fun events(): List<JSONObject> =
        uploads().flatMap { b -> b.getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }

    /** The last uploaded event named [name], or null. */
    fun event(name: String): JSONObject? = events().lastOrNull { it.getString("eventName") == name }

    /** Flushes [sdk]'s events until [done] holds (an upload on its way makes a flush wait for the next). */
    fun flush(sdk: AiquaSdk, done: () -> Boolean) = check(waitFor { sdk.flushEvents(); done() }) { "not uploaded" }

    /** Runs the main looper until [done] holds, for at most [ms]. */
    fun waitFor(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /**
     * A fresh process: the SDK's static state dropped, the default crash handler back, and the
     * manifest's aiqua_server_url pointing the SDK at the stand-in.
     */
    fun reset(app: Application) {
        for (name in listOf("instance", "appSettings", "inAppManager", "appId")) {
            AiquaSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        InAppManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppLifecycle::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .let { (it.get(AppLifecycle.getInstance()) as MutableList<*>).clear() }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("aiqua_server_url", BASE) }
    }

    /** The host's start: init and initializeWithConfig for [appId], then the SDK once its user data came. */
    fun start(app: Application, appId: String = "demo"): AiquaSdk {
        uploadsFrom = received("upload").size
        AiquaSdk.init(app)
        AiquaSdk.initializeWithConfig(app, "key", "secret", appId, "sender")
        check(waitFor { UserDataStore(app).load() != null }) { "no user data" }
        return AiquaSdk.getInstance(app)
    }
}
