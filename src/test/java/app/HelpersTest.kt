/*
 * Exercises shared helpers: Logger passing entries to a replaceable LogHandler, CacheStorage with
 * time to live, AppLifecycle's foreground and background tracking, ThreadUtils.ThreadExecutor on
 * the main looper, string and window extensions, and IndexingIterable. Logger.handler is global,
 * so tearDown puts a plain LogHandler back after every test. Tasks posted to the main looper run
 * only when a test idles it, which the executor test relies on for its order.
 */
package app

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.util.Log
import app.logging.AppLifecycle
import app.logging.CacheStorage
import app.logging.LogHandler
import app.logging.Logger
import app.logging.ThreadUtils
import app.util.dpToPx
import app.util.encodeBase64
import app.util.escapeString
import app.util.findWindow
import collections.IndexedValue
import collections.IndexingIterable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        Logger.handler = LogHandler()
    }

    @Test
    fun loggerHandsEachEntryToTheHandlerAndNeverThrowsOnAPattern() {
        val entries = mutableListOf<String>()
        Logger.handler = object : LogHandler() {
            override fun log(level: Int, tag: String?, message: String, e: Throwable?) {
                entries.add("$level $tag $message ${e?.message}")
            }
        }
        // With no level given the entry is DEBUG under the default tag, and the argument is
        // formatted in.
        Logger.logger.log("a %d", 1)
        // With no arguments the message is kept as is, so the lone % is not read as a pattern.
        Logger.info("100% sure")
        // Six placeholders but four arguments: the raw pattern is logged instead of an exception
        // being thrown.
        Logger.i("%dx%d -> %dx%d (%dx%d)", 1, 2, 3, 4)
        // The throwable arrives as e, and its message ends the recorded line.
        Logger.warnThrowable(IllegalStateException("bad"), "failed %s", "x")
        Logger.error(RuntimeException("boom"), "crash")
        // The first string becomes the tag; the entry shows null for both the message and the
        // throwable.
        Logger.error("CymeNia", null)
        assertEquals(listOf(
            "${Log.DEBUG} Minevel a 1 null",
            "${Log.INFO} Minevel 100% sure null",
            "${Log.INFO} Minevel %dx%d -> %dx%d (%dx%d) null",
            "${Log.WARN} Minevel failed x bad",
            "${Log.ERROR} Minevel crash boom",
            "${Log.ERROR} CymeNia null null"), entries)
    }

    @Test
    fun cacheStorageExpiresByTimeToLive() {
        // Like CymeNiaCacheStorage, the two-argument put routes to the three-argument one.
        val cache = object : CacheStorage(app) {
            // So "live" below gets 60 s, well beyond the reads that follow.
            override fun putString(key: String, value: String) = putString(key, value, 60)
        }
        cache.putString("live", "v")
        // A time to live of 0 has already expired when read.
        cache.putString("gone", "v", 0)
        cache.putInt("count", 3, 60)
        cache.putLong("forever", 9L)
        cache.putBoolean("flag", true, 60)
        assertEquals("v", cache.getString("live"))
        assertNull(cache.getString("gone"))
        assertEquals(3, cache.getInt("count"))
        assertEquals(9L, cache.getLong("forever"))
        assertEquals(true, cache.getBoolean("flag"))
        // A key that was never written reads as null, not 0.
        assertNull(cache.getInt("absent"))
        // Another instance on the same application sees the same store.
        assertEquals("v", CacheStorage(app).getString("live"))
        cache.remove("count")
        assertNull(cache.getInt("count"))
        cache.clear()
        assertNull(cache.getString("live"))
    }

    @Test
    fun appLifecycleNotifiesOnlyOnChanges() {
        AppLifecycle.initialize(app, AppLifecycle.LifecycleState.FOREGROUND)
        val lifecycle = AppLifecycle.getInstance()
        val changes = mutableListOf<String>()
        val listener = object : AppLifecycle.LifecycleListener {
            override fun onStateChanged(previous: AppLifecycle.LifecycleState, current: AppLifecycle.LifecycleState) {
                changes.add("$previous>$current")
            }
        }
        assertTrue(lifecycle.addListener(listener))
        // Adding the same listener a second time is refused.
        assertFalse(lifecycle.addListener(listener))
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // One activity is still started, so the app stays in the foreground and no change is
        // reported.
        first.pause().stop()
        assertTrue(changes.isEmpty())
        // The last started activity stops, and the state turns to BACKGROUND.
        second.pause().stop()
        assertEquals(AppLifecycle.LifecycleState.BACKGROUND, lifecycle.state)
        // Starting again reports the return, so exactly two changes are recorded, in order.
        second.start()
        assertEquals(listOf("FOREGROUND>BACKGROUND", "BACKGROUND>FOREGROUND"), changes)
    }

    @Test
    fun threadExecutorRunsOnTheMainLooperInOrderAndCancels() {
        val ran = mutableListOf<String>()
        val cancelled = Runnable { ran.add("cancelled") }
        // execute is called from another thread, but the recorded thread name shows the task ran
        // on the main looper's thread.
        Thread { ThreadUtils.ThreadExecutor.execute { ran.add("execute on " + Thread.currentThread().name) } }.apply { start(); join() }
        ThreadUtils.ThreadExecutor.postDelayed(1000L) { ran.add("delayed") }
        ThreadUtils.ThreadExecutor.post(cancelled)
        // Cancelled before the looper idles, so the posted runnable never runs.
        ThreadUtils.ThreadExecutor.cancel(cancelled)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling alone does not run the delayed task.
        assertEquals(listOf("execute on " + Looper.getMainLooper().thread.name), ran)
        // Advancing the clock by one second runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("delayed", ran.last())
    }

    @Test
    fun androidHelpers() {
        // Standard alphabet: the output keeps / and +, not the URL-safe - and _.
        assertEquals("aGk/Pz4+", "hi??>>".encodeBase64())
        assertEquals("a".repeat(100), String(Base64.decode("a".repeat(100).encodeBase64(), Base64.DEFAULT)))
        // 100 bytes encode to more than 76 characters, the point where Base64.DEFAULT breaks a
        // line; here no line break is inserted.
        assertFalse("a".repeat(100).encodeBase64().contains("\n"))
        // Quotes, backslash and newline get a backslash; the tab is left as it is.
        assertEquals("it\\'s \\\"q\\\" \\\\ \\n\t", "it's \"q\" \\ \n\t".escapeString())
        // At Robolectric's default density 1 dp equals 1 px.
        assertEquals(10, dpToPx(10))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(activity.window, activity.findWindow())
        val fragment = android.app.Fragment()
        activity.fragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // A fragment resolves to the window of its host activity.
        assertSame(activity.window, fragment.findWindow())
        // An application context has no window, so findWindow throws.
        assertThrows(IllegalArgumentException::class.java) { app.findWindow() }
    }

    @Test
    fun indexingIterableRestartsAtZeroForEachIterator() {
        val iterable = IndexingIterable { listOf("a", "b").iterator() }
        assertEquals(listOf(IndexedValue(0, "a"), IndexedValue(1, "b")), iterable.toList())
        // The second toList takes a fresh iterator, and its indexes start again at 0.
        assertEquals(listOf(IndexedValue(0, "a"), IndexedValue(1, "b")), iterable.toList())
    }
}
