/*
 * Routes all logging through one object. Its many aliases fold into four android.util.Log levels:
 * DEBUG, INFO, WARN and ERROR. Every call except the two-String error goes through write, which
 * formats lazily and hands the result to the current handler under one fixed tag.
 */
package app.logging

import android.util.Log
import java.util.IllegalFormatException

/**
 * The one logger of both SDKs. Each call maps to an android.util.Log level and hands the entry to
 * [handler]; a host can install a [FileLogger] there.
 */
object Logger {
    private const val TAG = "Minevel"

    /**
     * Volatile, so a replacement handler is seen by logging threads other than the one that set
     * it.
     */
    @JvmStatic
    @Volatile
    var handler: LogHandler = LogHandler()

    /** The callers that hold a logger instance get this object. */
    @JvmStatic
    val logger: Logger
        get() = this

    // Formats only when arguments are given; a pattern that does not fit its arguments is logged as is.
    private fun write(level: Int, t: Throwable?, format: String, args: Array<out Any?>) {
        // With no arguments the pattern is not parsed, so log("100%") prints as written. A
        // mismatch such as "%d" with "x" throws an IllegalFormatException subclass, and the raw
        // pattern is logged.
        val message = if (args.isEmpty()) format else try {
            String.format(format, *args)
        } catch (e: IllegalFormatException) {
            format
        }
        handler.log(level, TAG, message, t)
    }

    @JvmStatic
    fun log(format: String, vararg args: Any?) = write(Log.DEBUG, null, format, args)

    @JvmStatic
    fun debug(format: String, vararg args: Any?) = write(Log.DEBUG, null, format, args)

    @JvmStatic
    fun i(format: String, vararg args: Any?) = write(Log.INFO, null, format, args)

    @JvmStatic
    fun info(format: String, vararg args: Any?) = write(Log.INFO, null, format, args)

    @JvmStatic
    fun warn(format: String, vararg args: Any?) = write(Log.WARN, null, format, args)

    @JvmStatic
    fun warnFormat(format: String, vararg args: Any?) = write(Log.WARN, null, format, args)

    @JvmStatic
    fun w(t: Throwable?, format: String, vararg args: Any?) = write(Log.WARN, t, format, args)

    @JvmStatic
    fun logWarning(t: Throwable?, format: String, vararg args: Any?) = write(Log.WARN, t, format, args)

    @JvmStatic
    fun warnThrowable(t: Throwable?, format: String, vararg args: Any?) = write(Log.WARN, t, format, args)

    @JvmStatic
    fun e(t: Throwable?, format: String, vararg args: Any?) = write(Log.ERROR, t, format, args)

    @JvmStatic
    fun logError(t: Throwable?, format: String, vararg args: Any?) = write(Log.ERROR, t, format, args)

    @JvmStatic
    fun error(t: Throwable?, format: String, vararg args: Any?) = write(Log.ERROR, t, format, args)

    /**
     * Skips formatting, uses the caller's tag rather than the fixed one, and logs a null message
     * as "null".
     */
    @JvmStatic
    fun error(tag: String, message: String?) = handler.log(Log.ERROR, tag, message.toString(), null)
}
