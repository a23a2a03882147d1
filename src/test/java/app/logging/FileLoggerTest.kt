/*
 * Checks FileLogger, a LogHandler that writes entries to files in acme-log under the external
 * cache directory, or the app cache directory when there is none. Writing finishes asynchronously,
 * so assertions poll the folder with waitFor after flush. tearDown restores the default Logger
 * handler and closes the logger, so no file stays open into the next test.
 */
package app.logging

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import support.waitFor
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class FileLoggerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logDir = File(app.externalCacheDir ?: app.cacheDir, "acme-log")
    private var fileLogger: FileLogger? = null

    @After
    fun tearDown() {
        Logger.handler = LogHandler()
        fileLogger?.close()
    }

    /**
     * listFiles returns null while the folder is missing; orEmpty turns that into an empty list.
     */
    private fun logFiles() = logDir.listFiles().orEmpty().sortedBy { it.name }

    @Test
    fun loggerEntriesAreWrittenWithLevelAndTag() {
        fileLogger = FileLogger(app).also { Logger.handler = it }
        // %% in the pattern becomes a single % in the file.
        Logger.warn("disk %s at %d%%", "full", 95)
        Logger.error("CymeNia", "socket closed")
        fileLogger!!.flush()
        assertTrue(waitFor { logFiles().any { it.readText().contains("socket closed") } })
        val text = logFiles().single().readText()
        // The file carries a header line naming the build type.
        assertTrue(text.contains("==== Build=release"))
        assertTrue(text.contains("WARN   [Minevel]: disk full at 95%"))
        assertTrue(text.contains("ERROR  [CymeNia]: socket closed"))
    }

    @Test
    fun fileRotatesAtOneMegabyte() {
        fileLogger = FileLogger(app)
        val line = "x".repeat(1000)
        // 1100 lines of 1000 characters, more than 1 MiB, force exactly one rotation.
        repeat(1100) { fileLogger!!.log(android.util.Log.INFO, "T", line, null) }
        fileLogger!!.flush()
        assertTrue(waitFor { logFiles().size == 2 && logFiles()[1].length() > 0 })
        val first = logFiles()[0]
        // The finished file stays under 1 MiB (1048576 bytes) and ends with the end-of-file
        // marker.
        assertTrue(first.length() < 1048576)
        assertTrue(first.readText().endsWith("==== End of File ===="))
    }

    @Test
    fun entriesGoOnOnceTheLogFolderComesBack() {
        fileLogger = FileLogger(app)
        assertTrue(waitFor { logFiles().size == 1 })
        // The folder goes with its storage just before a rotation is due, then comes back.
        logDir.deleteRecursively()
        repeat(1100) { fileLogger!!.log(android.util.Log.INFO, "T", "x".repeat(1000), null) }
        // Creating the rotated file fails while the folder is gone, and the failure is logged
        // under the FileLogger tag.
        assertTrue(waitFor { ShadowLog.getLogsForTag("FileLogger").any { it.msg.startsWith("create new file failed") } })
        logDir.mkdirs()
        // At least as long as the entry whose rotation failed, so the rotation is tried again.
        fileLogger!!.log(android.util.Log.INFO, "T", "back " + "x".repeat(1000), null)
        fileLogger!!.flush()
        assertTrue(waitFor { logFiles().any { it.readText().contains("[T]: back") } })
    }

    @Test
    fun oldFilesBeyondTenMegabytesAreDeleted() {
        logDir.mkdirs()
        val old = (0 until 10).map { i ->
            File(logDir, "old-$i.log").apply {
                RandomAccessFile(this, "rw").use { it.setLength(1048576) }
                // Distinct, increasing modification times make old-0 the oldest file.
                setLastModified(1_000_000L * (i + 1))
            }
        }
        fileLogger = FileLogger(app)
        // The new file and the nine newest old ones stay under 10 MiB; the oldest would reach it.
        assertTrue(waitFor { !old[0].exists() })
        assertTrue(old.drop(1).all { it.exists() })
        // Nine old files plus the new one remain.
        assertEquals(10, logFiles().size)
    }
}
