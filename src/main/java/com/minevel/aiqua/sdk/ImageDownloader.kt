/*
 * Keeps downloaded media under one cache folder: init wipes it at the start of a run, and download
 * fetches a URL into a subfolder through FileCache, blocking the caller.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import cache.FileCache
import java.io.File
import java.io.IOException

/**
 * Downloads media (in-app creative images, notification images) into folders of the app's cache,
 * under [ROOT]. Each run starts empty and fetches what its campaigns and notifications need.
 */
object ImageDownloader {
    /**
     * Every folder passed to FileCache starts with this prefix, so init clears all of them at
     * once.
     */
    private const val ROOT = "sdk_downloads"

    /** Removes the media an earlier run downloaded. */
    @JvmStatic
    fun init(context: Context) {
        File(context.cacheDir, ROOT).deleteRecursively()
    }

    /** The downloaded file; blocks. */
    @JvmStatic
    @Throws(IOException::class)
    fun download(context: Context, url: String, folder: String): File =
        FileCache.getFile(context, url, "$ROOT/$folder") ?: throw IOException("Download failed: $url")
}
