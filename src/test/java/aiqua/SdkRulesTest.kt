/*
 * Checks rules the SDK keeps when driven through AiquaSdk: which event names are stored, when
 * notification ids are attached to events, that an activity used to initialize is not retained,
 * how often remote config is fetched, and which deep-link parameters count as a click. Each test
 * starts from AiquaStubs.reset, so preferences and received requests begin fresh. start gives a
 * running instance, and flush pushes queued events until a condition holds. event, events, uploads
 * and received read what reached the server side.
 */
package aiqua

import aiqua.AiquaStubs.event
import aiqua.AiquaStubs.events
import aiqua.AiquaStubs.flush
import aiqua.AiquaStubs.start
import aiqua.AiquaStubs.uploads
import android.app.Activity
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.SdkUtils
import db.DbAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.received
import support.waitFor
import java.lang.ref.WeakReference

/** The rules AiQua's jobs rest on, through AiquaSdk with the backend's stand-in running. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks SdkUtils again rather than holding one object across resets.
     */
    private val prefs get() = SdkUtils.getPreferences(app)

    @Before
    fun newProcess() = AiquaStubs.reset(app)

    @Test
    fun eventNamesNullOrOver64CharactersAreDropped() {
        val sdk = start(app)
        val longest = "e".repeat(64)
        // Null and 65 characters are rejected; exactly 64 characters is the longest name kept.
        for (name in listOf(null, longest + "e", longest)) sdk.logEvent(name)
        // The filter keeps only names from this loop, so other rows in the database do not affect
        // the comparison.
        assertEquals(listOf(longest), DbAdapter.getInstance(app).getEventsSince(0).map { it.name }
            .filter { it.startsWith("e") })
    }

    @Test
    fun notificationIdsAreAttachedOnlyInsideTheirWindows() {
        val sdk = start(app)
        // Defaults after start, in seconds: one hour for a shown notification and one day for a
        // clicked one.
        assertEquals(3600L, prefs.getLong("attributionWindow", 0L))
        assertEquals(86400L, prefs.getLong("clickAttributionWindow", 0L))
        // A notification shown and one clicked 100 s ago.
        val ago = SdkUtils.nowSeconds() - 100
        // Both notifications are stored as JSON with an id and a time 100 s in the past.
        for ((key, id) in listOf("lastNotification" to 11L, "lastClickNotification" to 22L)) {
            prefs.edit().putString(key, JSONObject().put("id", id).put("time", ago).toString()).commit()
        }
        // With a shown window of 200 s and a click window of 50 s, only the shown notification,
        // 100 s old, is inside its window. The first event gets notificationId 11 and no
        // lastClkdNotId.
        sdk.setAttributionWindow(200)
        sdk.setClickAttributionWindow(50)
        sdk.logEvent("inside_shown_window")
        // Now 50 s excludes the shown one, and a click window of -5 falls back to the one-day
        // default, which covers 100 s. The second event carries only lastClkdNotId 22.
        sdk.setAttributionWindow(50)
        sdk.setClickAttributionWindow(-5)
        sdk.logEvent("inside_click_window")

        // Waits until the second event reaches the server, then reads both events from what was
        // uploaded.
        flush(sdk) { event("inside_click_window") != null }
        val shown = event("inside_shown_window")!!
        assertEquals(11L, shown.getLong("notificationId"))
        assertFalse(shown.has("lastClkdNotId"))
        val clicked = event("inside_click_window")!!
        assertFalse(clicked.has("notificationId"))
        assertEquals(22L, clicked.getLong("lastClkdNotId"))
        // A window set by the app outlives the next initialization; a non-positive one is the default.
        AiquaSdk.initializeWithConfig(app, "key", "secret", "demo", "sender")
        // 50 survives initializeWithConfig because the app set it; the click window reads 86400
        // because -5 was not kept.
        assertEquals(50L, prefs.getLong("attributionWindow", 0L))
        assertEquals(86400L, prefs.getLong("clickAttributionWindow", 0L))
    }

    /** An activity that initialized the SDK in its onCreate, then destroyed; no frame of the test holds it. */
    private fun destroyedInitializer(): WeakReference<Activity> {
        // setup takes the activity through onCreate to resume before it is passed to the SDK as
        // context.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        AiquaSdk.initializeWithConfig(controller.get(), "key", "secret", "geo", "sender")
        // Only a weak reference leaves this function, so after it returns nothing in the test
        // keeps the activity reachable.
        return WeakReference(controller.destroy().get())
    }

    @Test
    fun anActivityThatInitializedTheSdkIsReleasedOnceDestroyed() {
        AiquaSdk.init(app)
        val activity = destroyedInitializer()
        // Runs garbage collection until the referent clears; if it never clears within waitFor's
        // limit, the test fails.
        assertTrue(waitFor { System.gc(); activity.get() == null })
    }

    @Test
    fun remoteConfigIsFetchedAgainOnlyAfter12Hours() {
        start(app)
        // The number of config requests after the first start, used as the baseline.
        val fetched = received("aiqua", "config").size
        // A new process: getInstance fetches only when the last fetch is 12 hours old.
        AiquaStubs.reset(app)
        val again = AiquaSdk.getInstance(app)
        // Setting a city gives the flush below an upload it can wait for.
        again.setCity("Kobe")
        flush(again) { uploads().any { it.getJSONObject("properties").has("city") } } // after any fetch it queued
        // No new config request is sent, because the fetch from the first start is less than 12
        // hours old.
        assertEquals(fetched, received("aiqua", "config").size)

        // Moves the last fetch back exactly 12 hours (43200 s), the boundary from which fetching
        // again sends exactly one more config request.
        prefs.edit().putLong("lastGetUserDetailsTime", SdkUtils.nowSeconds() - 43200).commit()
        again.fetchRemoteConfig(true)
        assertTrue(waitFor { received("aiqua", "config").size == fetched + 1 })
    }

    @Test
    fun lineParametersMissingBlankOrNotNumericSetNoClick() {
        val sdk = start(app)
        // This link has a uid but no _lnchid.
        sdk.handleDeepLink("demo://shop?_lnuid=U1&aiqua_attr=1.click")
        // This uid is a single space, which counts as blank.
        sdk.handleDeepLink("demo://shop?_lnuid=%20&_lnchid=C2&aiqua_attr=2.click")
        sdk.logEvent("marker")
        flush(sdk) { event("marker") != null }
        // Neither link set line_uid on the user properties.
        assertFalse(uploads().last().getJSONObject("properties").has("line_uid"))

        // The aiqua_attr value is not numeric before the dot.
        sdk.handleDeepLink("demo://shop?_lnuid=U3&_lnchid=C3&aiqua_attr=x3.click")
        // This one is numeric but a view, not a click. Its uid is still stored, which is what the
        // flush below waits for.
        sdk.handleDeepLink("demo://shop?_lnuid=U4&_lnchid=C4&aiqua_attr=4.view")
        flush(sdk) { uploads().last().getJSONObject("properties").optString("line_uid") == "U4" }
        val names = events().map { it.getString("eventName") }
        // None of the four links logs a click event or stores a clicked notification.
        assertFalse("notification_clicked" in names || "qg_line_click" in names)
        assertNull(prefs.getString("lastClickNotification", null))
    }
}
