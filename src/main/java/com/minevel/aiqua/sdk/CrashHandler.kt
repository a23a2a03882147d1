/*
 * Saves a report of the crash when a context was given, then always forwards the exception to the
 * default handler that existed when this object was built.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import app.logging.Logger

/**
 * Reports an uncaught exception (saved by [RollbarReporter] for the next session), then hands it to
 * the handler that was in place before this one.
 */
class CrashHandler(private val context: Context?) : Thread.UncaughtExceptionHandler {
    /**
     * Captured at construction, so build this object before installing it as the default.
     */
    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // A failing report is only logged, so the previous handler below still runs.
        try {
            context?.let { RollbarReporter.save(it, SdkUtils.createReport(it, throwable)) }
        } catch (t: Throwable) {
            Logger.error(t, "Crash report failed")
        }
        previous?.uncaughtException(thread, throwable)
    }
}
