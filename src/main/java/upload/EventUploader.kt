/*
 * Batches events and profile changes under one lock and uploads them through RestService. enqueue,
 * addProperty and updateUser only change the shared state. flush takes a snapshot under the lock
 * and posts it. On success it removes exactly the sent events and counts off the sent changes. The
 * sending flag keeps only one upload in flight, and the timer runnable re-posts itself while
 * running is true.
 */
package upload

import android.content.Context
import app.logging.Logger
import app.logging.ThreadUtils
import app.rest.RestService
import org.json.JSONArray
import org.json.JSONObject
import prefs.PreferenceRepository
import session.SessionStore

/**
 * Queues events in memory and POSTs them, with the user properties and user info, to [url]:
 * {"appId", "sessionId", "events": [event, ...], "properties": {...}, "user": {...}}. An upload
 * runs every [intervalSeconds] on the main looper, when [batchSize] events are queued, and on
 * [flush]. It carries at most [batchSize] events; they leave the queue only when the server
 * accepts them, so a failed upload keeps them for the next one.
 */
class EventUploader @JvmOverloads constructor(
    context: Context,
    private val restService: RestService,
    private val intervalSeconds: Long,
    private val batchSize: Long,
    private val sessionStore: SessionStore,
    private val url: String = UPLOAD_URL
) {
    private val prefs = PreferenceRepository.preferences(context)
    private val queue = ArrayList<JSONObject>()
    private var properties = JSONObject()
    private var user = JSONObject()

    /** Property and user-info changes not yet uploaded. */
    private var changes = 0
    /**
     * True while a POST is outstanding. flush returns at once meanwhile, so events queued in that
     * time wait for the success path or the next tick.
     */
    private var sending = false

    @Volatile
    private var running = false

    /**
     * Re-posts itself after each run. Once running is false, a pending tick does nothing and posts
     * no more.
     */
    private val tick = Runnable {
        if (running) {
            flush()
            schedule()
        }
    }

    init {
        start()
    }

    fun enqueue(event: JSONObject) {
        val full = synchronized(this) {
            // A copy: the event is uploaded as it was when logged, whatever its caller changes later.
            queue.add(JSONObject(event.toString()))
            // Reaching batchSize triggers an immediate flush outside the lock, e.g. the 50th
            // queued event with batchSize 50.
            queue.size >= batchSize
        }
        if (full) flush()
    }

    fun <E> addProperty(key: String, value: E) {
        synchronized(this) {
            properties.put(key, value)
            changes++
        }
    }

    /** Merges the given keys into the user info. */
    fun updateUser(info: JSONObject) {
        synchronized(this) {
            for (key in info.keys()) user.put(key, info.get(key))
            changes++
        }
    }

    /** Uploads now, unless an upload is on its way or there is nothing new to send. */
    fun flush() {
        val batch: List<JSONObject>
        val sentChanges: Int
        val body: JSONObject
        synchronized(this) {
            if (sending || (queue.isEmpty() && changes == 0)) return
            // Takes the oldest batchSize events, e.g. 30 of 80 queued with batchSize 30.
            // Properties and user info are copied, so later changes can't alter the body in
            // flight.
            batch = queue.take(batchSize.toInt())
            sentChanges = changes
            sending = true
            body = JSONObject()
                .put("appId", prefs.getString("appId", ""))
                .put("sessionId", sessionStore.sessionId)
                .put("events", JSONArray(batch))
                .put("properties", JSONObject(properties.toString()))
                .put("user", JSONObject(user.toString()))
        }
        restService.post(url, null, body, {
            val more = synchronized(this) {
                // Removes by equality, and JSONObject does not override equals. So this removes
                // exactly the sent instances and keeps events queued during the upload.
                queue.removeAll(batch)
                // Subtracts only the changes counted when the batch was built. For example, 3 sent
                // while 5 are now counted leaves 2 for the next upload.
                changes = maxOf(0, changes - sentChanges)
                sending = false
                queue.size >= batchSize
            }
            // A remaining backlog of a full batch goes out at once instead of waiting for the next
            // tick.
            if (more) flush()
        }, { e ->
            Logger.warnThrowable(e, "Event upload failed, %d events kept", batch.size)
            // Nothing was removed, so the same events go out again with the next flush.
            synchronized(this) { sending = false }
        })
    }

    /** Starts a session when none is open, restarts the periodic upload and uploads now. */
    fun resume() {
        // An open session is kept, so resuming does not replace its id.
        if (sessionStore.sessionId == null) sessionStore.startSession()
        start()
        flush()
    }

    /** Stops the periodic upload and drops the queued events, properties and user info. */
    fun stop() {
        running = false
        // Cancels the pending tick. running being false also stops a tick already under way from
        // re-posting.
        ThreadUtils.ThreadExecutor.cancel(tick)
        synchronized(this) {
            queue.clear()
            properties = JSONObject()
            user = JSONObject()
            changes = 0
        }
    }

    private fun start() {
        if (running) return
        running = true
        schedule()
    }

    private fun schedule() {
        // intervalSeconds is converted to milliseconds, e.g. 30 gives a 30000 ms delay.
        ThreadUtils.ThreadExecutor.postDelayed(intervalSeconds * 1000, tick)
    }

    companion object {
        /** Where batches go unless the constructor is given another URL. */
        const val UPLOAD_URL = "https://events.example/v1/batch"
    }
}
