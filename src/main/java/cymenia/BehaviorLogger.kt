/*
 * Queues user behavior entries, both visibility changes and point events, as JSON and hands them
 * in batches to ConnectivityClient.sendBehaviors. Each entry is stamped with the current
 * SystemTimer time. addPoint starts a background timer that calls flush on a fixed period, and
 * callers may also flush directly. The methods that touch the queue are synchronized because the
 * timer runs flush on its own thread.
 */
package cymenia

import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer
import kotlin.concurrent.timer

internal class BehaviorLogger(
    private val systemTimer: SystemTimer, //App timer service
    private val socket: ConnectivityClient
) {
    private val loggerName = "behaviorLogger"
    private var lastTimestamp: Long = 0
    private var flushTimer: Timer? = null

    private var pendingBehaviors: JSONArray = JSONArray()
    private var pageWidth: Int = 0
    private var pageHeight: Int = 0
    private var viewportX: Int = 0
    private var viewportY: Int = 0
    private var viewportScale: Int = 0

    /**
     * Consumers read the array by position, so the order matters: timestamp, an object whose
     * single key is the mode name set to true, visibility, x, y, pageWidth, scale, pageHeight,
     * target.
     */
    private fun buildBehaviorEntry(
        timestamp: Long,
        mode: TriggerMode,
        visibility: VisibilityState,
        x: Int,
        y: Int,
        scale: Int,
        target: Int
    ): JSONArray {
        return JSONArray().apply {
            put(timestamp)

            val info = JSONObject()
            info.put(mode.toString(), true)
            put(info)

            put(visibility.toString())
            put(x)
            put(y)
            put(pageWidth)
            put(scale)
            put(pageHeight)
            put(target)
        }
    }

    @Synchronized
    fun logVisibility(state: VisibilityState) {
        this.lastTimestamp = this.systemTimer.now()
        val entry = buildBehaviorEntry(
            timestamp = this.lastTimestamp,
            mode = TriggerMode.VISIBILITY,
            visibility = state,
            x = viewportX,
            y = viewportY,
            scale = viewportScale,
            target = 0
        )
        // Each queued item is the entry serialized to a string, so a batch is an array of JSON
        // strings rather than nested arrays.
        pendingBehaviors.put(entry.toString())
    }

    /**
     * Queues a point event ([type] names a TriggerMode) at x, y, and starts the timer that flushes
     * the queue every [FLUSH_INTERVAL_MS] until stopFlushTimer.
     */
    @Synchronized
    fun addPoint(type: String, x: Float, y: Float) {
        this.lastTimestamp = this.systemTimer.now()
        val entry = buildBehaviorEntry(
            timestamp = this.lastTimestamp,
            mode = TriggerMode.valueOf(type),
            visibility = VisibilityState.VISIBLE,
            x = x.toInt(),
            y = y.toInt(),
            scale = viewportScale,
            target = 0
        )
        this.pendingBehaviors.put(entry.toString())
        if (this.flushTimer == null) {
            // Creates a daemon timer that first runs after 10 s and then every 10 s. The null
            // check keeps a single timer, and an addPoint after stopFlushTimer starts a new one.
            this.flushTimer = timer(loggerName, true, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS) { flush() }
        }
    }

    @Synchronized
    fun flush() {
        if (pendingBehaviors.length() == 0) {
            return
        }

        this.socket.sendBehaviors(this.pendingBehaviors)
        // A new array replaces the sent one instead of clearing it, so the object already handed
        // to the socket is not emptied afterwards.
        pendingBehaviors = JSONArray()
    }

    fun stopFlushTimer() {
        this.flushTimer?.cancel()
        this.flushTimer = null
    }

    private companion object {
        const val FLUSH_INTERVAL_MS = 10_000L
    }
}
