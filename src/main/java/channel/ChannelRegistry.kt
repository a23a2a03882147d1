/*
 * Creates notification channels on Android 8.0 (API 26) and later and returns the id to post on. A
 * payload's channel is created the first time it is asked for, named by its own id. The default
 * channel is created by register or by any blank id. One instance is kept for each application
 * context and replaced when the context changes.
 */
package channel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Creates the notification channels the SDK posts on (API 26+; earlier there are none): the default
 * channel, and a push payload's own channel on first use.
 */
class ChannelRegistry private constructor(private val context: Context) {

    fun register() {
        channelFor(DEFAULT_CHANNEL_ID)
    }

    /** The channel to post on for a payload's channel id (a blank one means the default), created if missing. */
    fun channelFor(channelId: String?): String {
        // A null, empty or all-space id such as " " gives "default".
        val id = if (channelId.isNullOrBlank()) DEFAULT_CHANNEL_ID else channelId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Existing channels are left as they are, so a name or importance changed by the user
            // is not reset.
            if (manager.getNotificationChannel(id) == null) {
                val name = if (id == DEFAULT_CHANNEL_ID) DEFAULT_CHANNEL_NAME else id
                manager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
        // Below API 26 the id is returned without creating anything, since notifications there
        // have no channels.
        return id
    }

    companion object {
        const val DEFAULT_CHANNEL_ID = "default"
        private const val DEFAULT_CHANNEL_NAME = "Notifications"

        private var instance: ChannelRegistry? = null

        /** One registry per application; a new application (as in each Robolectric test) gets its own. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ChannelRegistry {
            val app = context.applicationContext
            // The cached registry is reused only when it holds this very application context;
            // otherwise a new one replaces it.
            return instance?.takeIf { it.context === app } ?: ChannelRegistry(app).also { instance = it }
        }
    }
}
