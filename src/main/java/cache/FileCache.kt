/*
 * Downloads a URL once and then serves it from the cache directory. A download is written to a
 * temp file and renamed into place only when it is non-empty, so a partial download never sits
 * under the final name. Any IO failure, or an HTTP status other than 200, is logged and gives
 * null.
 */
package cache

import android.content.Context
import app.logging.Logger
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloaded files (campaign images), kept in the app's cache directory under [DIR], one file per
 * URL named by the URL's SHA-1.
 */
object FileCache {
    private const val DIR = "sdk_images"

    /** The cached file for [url] in [folder], downloaded first when missing; null when it can't be had. Blocks. */
    @JvmStatic
    @JvmOverloads
    fun getFile(context: Context, url: String, folder: String = DIR): File? {
        val dir = File(context.cacheDir, folder)
        dir.mkdirs()
        val file = File(dir, sha1(url))
        // A missing file has length 0, so both a missing and an empty file lead to a download.
        if (file.length() > 0) return file
        return try {
            val tmp = File.createTempFile(file.name, ".tmp", dir)
            val connection = URL(url).openConnection()
            try {
                // Only HTTP connections have their status checked; any code other than 200, such
                // as 304 or 404, counts as a failure.
                if (connection is HttpURLConnection && connection.responseCode != 200) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                connection.getInputStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            } finally {
                (connection as? HttpURLConnection)?.disconnect()
            }
            // If the rename fails or nothing was written, the temp file is deleted and null is
            // returned.
            if (tmp.length() > 0 && tmp.renameTo(file)) file else null.also { tmp.delete() }
        } catch (e: IOException) {
            Logger.warnThrowable(e, "Download failed: %s", url)
            null
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, negative bytes included (-1 becomes
     * "ff"), giving a 40-character name.
     */
    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
