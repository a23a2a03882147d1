/*
 * Checks how the SDK turns push payloads into notifications by passing them to its public handlers
 * and reading the results from Robolectric's shadow NotificationManager. Payloads come as JSON
 * strings built by push(), as maps, as Bundles or as plain objects. Each handler returns whether
 * the payload was accepted. The exit push goes through JobIntentService, so WorkQueue is installed
 * as a shadow to capture the queued work. runJobs runs that work and asserts that it belongs to
 * NotificationJobIntentService. Before each test the stub state, the captured queue and
 * JobIntentService's static enqueuer map are all cleared.
 */
package aiqua

import aiqua.AiquaStubs.event
import aiqua.AiquaStubs.flush
import aiqua.AiquaStubs.start
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.JobIntentService
import com.minevel.aiqua.sdk.NotificationJobIntentService
import com.minevel.aiqua.sdk.PushHandler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import prefs.PreferenceRepository
import support.STUBS_URL
import support.WorkQueue
import support.received
import support.waitFor

/** Push notifications and the exit push from the host's calls, read from Robolectric's NotificationManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkQueue::class])
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every call asks the current application for the service.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private fun posted() = shadowOf(manager).allNotifications
    /**
     * The !! throws if no notification with that id was posted, which fails the test at the
     * lookup.
     */
    private fun shown(id: Int): Notification = shadowOf(manager).getNotification(id)!!
    /**
     * Reads a text extra as a plain String; null when the key is absent.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()
    /**
     * Builds a minimal payload, with more spliced in before the closing brace; it must start with
     * a comma. For example push(1, "T") gives {"notificationId": 1, "title": "T", "message":
     * "m1"}.
     */
    private fun push(id: Int, title: String, more: String = "") =
        """{"notificationId": $id, "title": "$title", "message": "m$id"$more}"""

    /** Runs the pending job as the framework does; it is the notification service's. */
    private fun runJobs() = assertEquals(NotificationJobIntentService::class.java.name, support.runJobs(app))

    @Before
    fun newProcess() {
        AiquaStubs.reset(app)
        // Work captured by the shadow in an earlier test would otherwise be run by this test's
        // runJobs.
        WorkQueue.queue.clear()
        // JobIntentService keeps each service's JobScheduler, an earlier test's application's.
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun remoteMessageShowsEveryPartAndIsAttributed() {
        val sdk = start(app)
        val actions = """[{"label": "Open", "deepLink": "demo://cart"}, {"label": "Later", "deepLink": "demo://later"}]"""
        // The extra fields are spliced into the JSON; imageUrl points at the stub server, which
        // records the image fetch.
        assertTrue(sdk.handleRemoteMessage(push(901, "Sale", """, "subText": "Today", "channelId": "offers",
            "deepLink": "demo://sale", "actions": $actions, "imageUrl": "$STUBS_URL/aiqua/images/push-banner.png"""")))

        val notification = shown(901)
        assertEquals("offers", notification.channelId)
        // The channel named in the payload is created, not just referenced.
        assertNotNull(manager.getNotificationChannel("offers"))
        assertEquals(listOf("Sale", "m901", "Today"),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT).map { notification.text(it) })
        // Content and action intents are PendingIntents; the shadow exposes the Intent each one
        // wraps, so its deep link can be read.
        assertEquals("demo://sale", shadowOf(notification.contentIntent).savedIntent.dataString)
        assertEquals(listOf("Open" to "demo://cart", "Later" to "demo://later"),
            notification.actions.map { it.title.toString() to shadowOf(it.actionIntent).savedIntent.dataString })
        @Suppress("DEPRECATION")
        assertEquals(64, (notification.extras.getParcelable(Notification.EXTRA_PICTURE) as Bitmap).width)
        assertEquals("/aiqua/images/push-banner.png", received("aiqua", "images").last().getString("path"))

        // A later event carries the shown notification's id.
        sdk.logEvent("after_push")
        flush(sdk) { event("after_push") != null }
        // The id of the shown notification is attached to later events.
        assertEquals(901L, event("after_push")!!.getLong("notificationId"))
    }

    @Test
    fun mapBundleAndPushPayloadAreShownAndOthersRefused() {
        val sdk = start(app)
        // A map or Bundle must carry the JSON payload under the message key.
        assertTrue(sdk.handleRemoteMessage(mapOf("message" to push(902, "From a map"))))
        assertTrue(sdk.handleRemoteMessage(Bundle().apply { putString("message", push(903, "From a bundle")) }))
        assertTrue(sdk.handlePushPayload(push(904, "From a payload")))
        assertEquals(listOf("From a map", "From a bundle", "From a payload"),
            (902..904).map { shown(it).text(Notification.EXTRA_TITLE) })
        // Without a channelId the notification goes to the default channel.
        assertEquals("default", shown(902).channelId)

        // Not the SDK's: a map without "message", JSON without a notificationId, an object of no known kind.
        assertFalse(sdk.handleRemoteMessage(mapOf("title" to "other")))
        assertFalse(sdk.handleRemoteMessage("""{"title": "other"}"""))
        assertFalse(sdk.handleRemoteMessage(Any()))
        // Only the three accepted payloads posted anything.
        assertEquals(3, posted().size)
    }

    @Test
    fun customPushIsShownFromJsonAndMap() {
        val sdk = start(app)
        assertTrue(sdk.handleCustomPush(push(905, "Custom")))
        // The map form uses an Int id and a list of maps for actions, and is shown like its JSON
        // equivalent.
        assertTrue(sdk.handleCustomPush(mapOf("notificationId" to 906, "title" to "Custom map", "channelId" to "news",
            "actions" to listOf(mapOf("label" to "Read", "deepLink" to "demo://news")))))
        assertEquals("Custom", shown(905).text(Notification.EXTRA_TITLE))
        val fromMap = shown(906)
        assertEquals("news", fromMap.channelId)
        assertEquals("Read", fromMap.actions.single().title.toString())
    }

    @Test
    fun pushStorageKeepsTheNewestPayloadsOnlyOnceEnabled() {
        val sdk = start(app)
        val prefs = PreferenceRepository.preferences(app)
        sdk.handlePushPayload(push(907, "Not kept"))
        // Storage is off until enabled, so nothing is written under the stored key.
        assertFalse(prefs.contains(PushHandler.KEY_STORED))

        sdk.enablePushStorage()
        // With a limit of 2 and three payloads, 908 is dropped and the newest two, 909 and 910,
        // stay in arrival order.
        sdk.setMaxStoredNotifications(2)
        for (id in 908..910) sdk.handlePushPayload(push(id, "Kept"))
        val stored = JSONArray(prefs.getString(PushHandler.KEY_STORED, null))
        assertEquals(listOf(909L, 910L), (0 until stored.length()).map { stored.getJSONObject(it).getLong("notificationId") })
    }

    @Test
    fun iconClearAndIds() {
        val sdk = start(app)
        sdk.setPushNotificationIcon(android.R.drawable.star_on)
        sdk.handlePushPayload(push(911, "Icon"))
        // The icon resource set beforehand becomes the small icon.
        assertEquals(android.R.drawable.star_on, shown(911).smallIcon.resId)
        sdk.clearNotifications()
        assertTrue(posted().isEmpty())

        // deviceId reads the secure ANDROID_ID, which is written here so the expected value is
        // known.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", sdk.deviceId)
        // clientIdString is the decimal text of the numeric client id sent to the user endpoint.
        assertEquals(received("aiqua", "user").last().getJSONObject("body").getLong("clientId").toString(), sdk.clientIdString)
    }

    @Test
    fun exitPushIsShownOnTheFirstMoveToTheBackground() {
        start(app)
        // The exit push comes with the user data after start, so wait for it before going to the
        // background.
        assertTrue(waitFor { PreferenceRepository(app).firstExitPush.isNotEmpty() })
        // Stopping the only activity is the first move to the background, which queues the
        // notification job.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        // Runs the queued work and checks that it was the notification service's.
        runJobs()
        assertTrue(waitFor { posted().isNotEmpty() })
        val notification = shown(801)
        assertEquals("Still deciding?", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Your cart is waiting", notification.text(Notification.EXTRA_TEXT))
        assertEquals("demo://cart", shadowOf(notification.contentIntent).savedIntent.dataString)
    }

    @Test
    fun exitPushIsStoredOnceAndSentOnce() {
        val settings = PreferenceRepository(app)
        // Exit push 802 is stored before start.
        settings.firstExitPush = JSONObject(push(802, "Kept")).toString()
        start(app)
        // The user data's exit push (801) doesn't replace the stored one.
        assertTrue(waitFor { settings.isFirstLaunchDone() })
        assertEquals(802L, JSONObject(settings.firstExitPush).getLong("notificationId"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        runJobs()
        assertTrue(waitFor { posted().isNotEmpty() })
        // A second trip to the background must queue no work, leaving the single Kept
        // notification.
        activity.restart().resume().pause().stop()
        assertTrue(WorkQueue.queue.isEmpty())
        assertEquals(listOf("Kept"), posted().map { it.text(Notification.EXTRA_TITLE) })
    }

    @Test
    fun malformedAndEmptyPayloads() {
        val sdk = start(app)
        // Text that is not JSON is refused without posting anything.
        assertFalse(sdk.handleRemoteMessage("not json"))
        assertFalse(sdk.handleCustomPush("{broken"))
        assertTrue(posted().isEmpty())

        // An empty custom payload shows the creative's defaults on the default channel, under id -1.
        assertTrue(sdk.handleCustomPush("{}"))
        val notification = shown(-1)
        assertEquals("default", notification.channelId)
        assertEquals(listOf("Empty title", "Empty message"),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { notification.text(it) })
        // Without actions or an image in the payload, no actions and no picture extra are added.
        assertTrue(notification.actions == null && !notification.extras.containsKey(Notification.EXTRA_PICTURE))
    }
}
