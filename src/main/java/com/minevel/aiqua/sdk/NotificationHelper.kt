/*
 * Builds each notification from a StandardCreative in one blocking call. It resolves the channel
 * through ChannelRegistry, picks the icon, and adds optional subtext, color, tap and action
 * intents and a big picture. It then posts the result under the creative's id. The tap intent uses
 * request code 0 and the action at index i uses i + 1.
 */
package com.minevel.aiqua.sdk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.logging.Logger
import channel.ChannelRegistry
import java.io.IOException

/**
 * Shows push creatives as notifications, on the channel each names. A notification's id is the
 * creative's notificationId; a tap opens its deep link, or the app when it has none.
 */
object NotificationHelper {
    private const val KEY_ICON = "notificationIcon"
    private const val IMAGE_FOLDER = "push"

    /**
     * Stores the resource id widened to a long; icon() narrows it back to an int.
     */
    @JvmStatic
    fun setIcon(context: Context, resourceId: Int) = SdkUtils.putLong(KEY_ICON, resourceId.toLong(), context)

    @JvmStatic
    fun clear(context: Context) = NotificationManagerCompat.from(context).cancelAll()

    /**
     * Returns an empty string when the system gives no id.
     */
    @JvmStatic
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Actions are {"label", "deepLink"}. The image (bigImageUrl, else imageUrl) is downloaded here,
     * so this blocks; without it the notification shows as text.
     */
    @JvmStatic
    fun show(context: Context, creative: StandardCreative) {
        val channelId = ChannelRegistry.getInstance(context).channelFor(creative.channelId)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(icon(context))
            .setContentTitle(creative.title)
            .setContentText(creative.message)
            .setAutoCancel(true)
            .setPriority(if (creative.headsUp) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
        if (creative.subText.isNotEmpty()) builder.setSubText(creative.subText)
        if (creative.accentColor.isNotEmpty()) {
            try {
                // parseColor accepts forms such as #RRGGBB or #AARRGGBB; anything else throws, and
                // only the color is dropped.
                builder.setColor(Color.parseColor(creative.accentColor))
            } catch (e: IllegalArgumentException) {
                Logger.warn("Invalid accent color %s", creative.accentColor)
            }
        }
        // With no deep link and no launch intent for the package, openIntent returns null and the
        // notification gets no tap action.
        openIntent(context, creative.deepLink, 0)?.let { builder.setContentIntent(it) }
        val actions = creative.actions
        if (actions != null) {
            for (i in 0 until actions.length()) {
                // Non-object entries are skipped, but the index keeps counting, so request codes
                // stay tied to array positions: entry 0 gets 1 and entry 2 gets 3.
                val action = actions.optJSONObject(i) ?: continue
                builder.addAction(0, action.optString("label"), openIntent(context, action.optString("deepLink"), i + 1))
            }
        }
        val imageUrl = creative.bigImageUrl.ifEmpty { creative.imageUrl }
        if (imageUrl.isNotEmpty() && !creative.showTextOnly) {
            try {
                val bitmap = BitmapFactory.decodeFile(ImageDownloader.download(context, imageUrl, IMAGE_FOLDER).path)
                // decodeFile returns null for a file it can't decode, and the notification then
                // stays plain text.
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                    builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(creative.message))
                }
            } catch (e: IOException) {
                Logger.warnThrowable(e, "Notification image not shown: %s", imageUrl)
            }
        }
        // Posting again with the same id replaces the earlier notification; toInt keeps only the
        // low 32 bits of the long id.
        NotificationManagerCompat.from(context).notify(creative.notificationId.toInt(), builder.build())
    }

    private fun icon(context: Context): Int {
        val icon = SdkUtils.getLongPreference(context, KEY_ICON, 0L).toInt()
        // A stored 0 means unset, so the app's icon is tried next, then the platform default.
        return when {
            icon != 0 -> icon
            context.applicationInfo.icon != 0 -> context.applicationInfo.icon
            else -> android.R.drawable.sym_def_app_icon
        }
    }

    private fun openIntent(context: Context, deepLink: String, requestCode: Int): PendingIntent? {
        val intent = if (deepLink.isNotEmpty()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE exists from API 23 and is required from API 31; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching pending intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getActivity(context, requestCode, intent, flags)
    }
}
