/*
 * Writes log entries into size-limited text files in a log folder under the external cache
 * directory, or the internal cache when that is null, with each file named by its creation time
 * and the process name. Each call to log hands the entry to a private HandlerThread, and every
 * read or write of the stream, currentFile and bytesWritten happens on that thread through
 * runOnLogThread or handler posts. Setup runs first on that thread, reads package details for a
 * header and opens the first file through rotateFile. A file is replaced once it nears 1 MiB, and
 * then the oldest files are removed beyond a 10 MiB total. After close, new work is dropped, and
 * work already queued runs before the stream is released.
 */
package app.logging

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class FileLogger(context: Context) : LogHandler() {

    companion object {
        private val fileNameFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US)
        private val logDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        /**
         * Indexed by the android.util.Log level constants, so VERBOSE (2) through ASSERT (7) map
         * to names padded to six characters; a level outside 0–7 throws here.
         */
        private val levelNames = arrayOf("", "", "VERB  ", "DEBUG ", "INFO  ", "WARN  ", "ERROR ", "ASSERT")

        // total size of all log files before old ones are deleted
        private const val fileSizeLimit = 10485760
        // size of a single log file before a new one is started
        private const val fileWriteLimit = 1048576
        // delay before buffered output is flushed
        private const val bufferDuration = 15000L
    }

    private val logDir: File = File(context.externalCacheDir ?: context.cacheDir, "acme-log")
    private val destroyed = AtomicBoolean(false)

    private val pid = Process.myPid()
    private val workerThread = HandlerThread(FileLogger::class.java.simpleName).apply { start() }
    private val handler = Handler(workerThread.looper)

    private var processName: String = ""

    /**
     * One shared Runnable instance, so removeCallbacks can cancel the flush that is already
     * pending before a new one is scheduled.
     */
    private val flushTask = Runnable { flushStream() }

    private var currentFile: File? = null
    /**
     * Bytes in the current file, header included; compared against fileWriteLimit to decide
     * rotation.
     */
    private var bytesWritten = 0L
    private var stream: OutputStream? = null

    private var versionName: String? = null
    private var appUid: String? = null
    private var installTime: String? = null
    private var updateTime: String? = null

    private fun flushNow() {
        flushTask.run()
    }

    private fun flushStream() {
        try {
            stream?.flush()
        } catch (e: IOException) {
            // Storage full or gone: the entries stay buffered, and the worker thread goes on.
            logInternal("flush failed: %s", currentFile, e)
        }
    }

    /**
     * Strips the package name and one leading ':' or '.', so "com.x:remote" under package "com.x"
     * becomes "remote", while the main process ("com.x") becomes "" and is reported as "main".
     */
    private fun resolveProcessName(context: Context): String {
        var name = queryProcessName(context)
        val prefix = context.packageName
        if (name != null && name.startsWith(prefix)) {
            name = name.substring(context.packageName.length)
        }

        if (name.isNullOrEmpty()) {
            return "main"
        }
        return if (name.startsWith(":") || name.startsWith(".")) {
            name.substring(1)
        } else {
            name
        }
    }

    /**
     * Reflection on ActivityThread comes first; ActivityManager is consulted only if that throws,
     * and a null ActivityThread or no matching pid yields "".
     */
    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun queryProcessName(context: Context): String? {
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val activityThread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null)
            if (activityThread != null) {
                val processName = activityThreadClass.getDeclaredMethod("getProcessName").invoke(activityThread)
                return processName as? String
            }
        } catch (e: Throwable) {
            logInternal("get process name fail", e)

            // using ActivityManager
            val pid = Process.myPid()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val processList = am.runningAppProcesses
                if (processList == null) {
                    logInternal("unable to get running processes")
                } else {
                    for (process in processList) {
                        if (process.pid == pid) {
                            return process.processName
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * Goes to super.log rather than this.log, so internal messages never re-enter writeEntry and
     * the file. Arguments beyond the format's placeholders, such as a trailing exception, are
     * ignored by String.format.
     */
    private fun logInternal(format: String, vararg args: Any?) {
        super.log(Log.DEBUG, FileLogger::class.java.simpleName, format.format(*args), null)
    }

    /**
     * tid is passed in because this runs on the worker thread, whose own tid would be wrong. While
     * stream is null, after a failed setup or rotation, the entry is silently dropped.
     */
    private fun writeEntry(tid: Int, level: Int, tag: String?, message: String) {
        val line = String.format(Locale.US, "%s [%d-%d] %s [%s]: %s\n", logDateFormat.format(Date()), pid, tid, levelNames[level], tag, message).toByteArray()
        // With 1,048,500 bytes written, a 100-byte line gives 1,048,600 ≥ 1,048,576, so a new file
        // is started before the line is written.
        if (bytesWritten + line.size >= fileWriteLimit) {
            rotateFile()
        }
        val stream = stream
        if (stream != null) {
            try {
                stream.write(line)
            } catch (e: IOException) {
                // Storage full or gone: the entry is dropped, and the worker thread goes on.
                logInternal("write failed: %s", currentFile, e)
                return
            }
            bytesWritten += line.size
            // Each write pushes the flush 15 s past the latest entry, so a quiet period triggers
            // the flush.
            handler.removeCallbacks(flushTask)
            handler.postDelayed(flushTask, bufferDuration)
        }
    }

    /**
     * Ends the old file with a marker, opens a fresh one with a two-line header, then trims the
     * folder.
     */
    private fun rotateFile() {
        try {
            stream?.let { output ->
                output.write("\n==== End of File ====".toByteArray())
            }
            flush()
            stream?.close()
        } catch (e: Throwable) {
            logInternal("close stream failed: %s", currentFile, e)
        } finally {
            // Cleared even when close throws, so a broken stream is never written to again.
            stream = null
        }

        // Two rotations within the same millisecond produce the same name, so the existing file is
        // deleted first.
        val file = File(logDir, "${fileNameFormat.format(Date())}_$processName.log")
        if (file.exists()) {
            if (file.delete()) {
                logInternal("delete active file: %s", file)
            } else {
                logInternal("delete active file failed: %s", file)
            }
        }
        val created = try {
            file.createNewFile()
        } catch (e: IOException) {
            // The log folder is gone with its storage; handled as a file that could not be created.
            false
        }
        if (created) {
            logInternal("create new file: %s", file)
        } else {
            logInternal("create new file failed: %s", file)
            // Returns with stream null, so entries are dropped until a later rotation succeeds.
            return
        }

        try {
            bytesWritten = 0L
            currentFile = file
            stream = FileOutputStream(file).buffered()
            val header = arrayOf(
                String.format("==== Build=%s, Version=%s, UID=%s, API=%d, Model=%s ====\n", "release", versionName, appUid, Build.VERSION.SDK_INT, Build.MODEL)
                    .toByteArray(),
                String.format("==== Installed=%s, Updated=%s ====\n\n", installTime, updateTime)
                    .toByteArray(),
            )
            for (data in header) {
                stream?.write(data)
                bytesWritten += data.size
            }
            flush()
        } catch (e: Throwable) {
            logInternal("create output stream failed: %s", file, e)
            stream = null
        }

        // Runs after the new file exists, so the newest-first sort keeps it.
        deleteOldFiles()
    }

    /**
     * Package lookup failures are ignored, so the header then prints "null" for the version, UID
     * and times.
     */
    private fun setup(context: Context) {
        processName = resolveProcessName(context)
        try {
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L)) else context.packageManager.getPackageInfo(context.packageName, 0)
            // Gives e.g. "1.2(34)": version name with the version code in parentheses.
            versionName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                "${packageInfo.versionName}(${packageInfo.longVersionCode})"
            } else {
                "${packageInfo.versionName}(${packageInfo.versionCode})"
            }
            appUid = packageInfo.applicationInfo.uid.toString()
            installTime = logDateFormat.format(Date(packageInfo.firstInstallTime))
            updateTime = logDateFormat.format(Date(packageInfo.lastUpdateTime))
        } catch (e: Throwable) {
            // ignore
        }
        // Without a folder no file is opened, so every entry is dropped.
        if (!logDir.exists() && !logDir.mkdirs()) {
            logInternal("create log folder failed: %s", logDir)
            return
        }
        rotateFile()
        logInternal("create file logger: %s, maxSize=%d, singleSize=%d", processName, fileSizeLimit, fileWriteLimit)
    }

    /**
     * Newest first, files are kept while the running total stays under 10 MiB; with sizes 4, 4 and
     * 3 MiB, 8 + 3 = 11 MiB reaches the limit, so the third file and every older one are deleted.
     */
    private fun deleteOldFiles() {
        val files = logDir.listFiles() ?: return
        if (files.size > 1) {
            files.sortWith(ModifiedTimeComparator())
        }
        var size = 0L
        var limitReached = false
        for (file in files) {
            val fileSize = file.length()
            if (size + fileSize < fileSizeLimit) {
                size += fileSize
            } else {
                limitReached = true
            }
            if (limitReached) {
                if (file.delete()) {
                    logInternal("delete cache file: %s", file)
                } else {
                    logInternal("delete cache file failed: %s", file)
                }
                size -= fileSize
            }
        }
    }

    private fun releaseResources() {
        logInternal("destroy")
        flush()
        try {
            stream?.close()
        } catch (e: Throwable) {
            logInternal("close output stream failed: %s", currentFile, e)
        } finally {
            stream = null
        }
        workerThread.quitSafely()
    }

    /**
     * Runs inline when already on the worker thread, so nested calls such as rotateFile → flush
     * execute immediately and in order instead of being queued behind later work.
     */
    private fun runOnLogThread(runnable: Runnable) {
        if (destroyed.get()) {
            return
        }
        if (Looper.myLooper() == workerThread.looper) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    /**
     * Must stay below the workerThread and handler declarations, since Kotlin runs initializers in
     * textual order.
     */
    init {
        runOnLogThread { setup(context) }
    }

    fun flush() {
        handler.removeCallbacks(flushTask)
        runOnLogThread { flushNow() }
    }

    /**
     * Only the first call releases. Entries posted before this run first because the handler queue
     * is FIFO, and quitSafely then stops the thread.
     */
    override fun close() {
        if (destroyed.getAndSet(true)) {
            logInternal("destroy and already destroyed")
            return
        }
        // runOnLogThread skips all work once destroyed is set, so schedule the release directly
        if (Looper.myLooper() == workerThread.looper) {
            releaseResources()
        } else {
            handler.post { releaseResources() }
        }
    }

    override fun log(level: Int, tag: String?, message: String, e: Throwable?) {
        super.log(level, tag, message, e)
        // Captured on the calling thread before the hand-off.
        val tid = Process.myTid()
        runOnLogThread { writeEntry(tid, level, tag, message) }
    }

    /**
     * Orders by lastModified descending, newest file first.
     */
    private class ModifiedTimeComparator : Comparator<File> {

        override fun compare(o1: File, o2: File): Int {
            return compareValues(o2.lastModified(), o1.lastModified())
        }
    }
}
