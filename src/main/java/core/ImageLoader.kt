package core

import android.content.Context
import cache.FileCache
import java.io.File
import java.io.IOException

/**
 * Loads a campaign's main image into the file cache that the GIF badge plays from. It blocks,
 * fetching on its own connection (not through the RestService whose thread may be calling it).
 */
object ImageLoader {
    /** The cached image file, or null when the URL is empty or the image can't be had. */
    @JvmStatic
    @Throws(IOException::class)
    fun load(context: Context, url: String?): File? =
        if (url.isNullOrEmpty()) null else FileCache.getFile(context, url)
}
