/*
 * Sends each log entry to logcat at its level, with the stack trace appended when a throwable is
 * given.
 */
package app.logging

import android.util.Log

/**
 * Receives every entry that [Logger] writes. This base handler writes to logcat; subclasses such
 * as [FileLogger] add their own output and call super.log.
 */
open class LogHandler {

    open fun log(level: Int, tag: String?, message: String, e: Throwable?) {
        // The stack trace goes on its own line after the message.
        val text = if (e == null) message else message + "\n" + Log.getStackTraceString(e)
        Log.println(level, tag, text)
    }

    open fun close() {
    }
}
