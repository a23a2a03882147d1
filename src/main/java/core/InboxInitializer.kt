/*
 * Prunes expired messages from the stored inbox and writes it back only if something was removed.
 */
package core

import android.content.Context

/** Prepares the stored inbox before it is loaded: messages whose end time has passed are dropped. */
object InboxInitializer {
    /** Throws JSONException when the stored inbox can't be read. */
    @JvmStatic
    fun init(context: Context) {
        val now = System.currentTimeMillis()
        val inbox = InboxManager.read(context)
        // endTime is in seconds, hence the times 1000; a message is kept only while its end is
        // still ahead.
        val current = inbox.filterValues { it.campaign.endTime * 1000 > now }
        if (current.size != inbox.size) InboxManager.write(context, current)
    }
}
