/*
 * Keeps the inbox in two places. One is the preferences entry under KEY, written by write and read
 * by read. The other is the in-memory messages list, which saveInbox, load and clear replace and
 * getMessages returns. InboxInitializer uses read and write directly, so it prunes the store
 * without touching the list.
 */
package core

import android.content.Context
import model.Campaign
import org.json.JSONObject
import prefs.PreferenceRepository

/**
 * One inbox message (an inbox campaign, type 4), and in its companion the inbox: saved to the SDK's
 * preferences as {notificationId: campaign JSON} and loaded back into [getMessages].
 */
class InboxManager(val campaign: Campaign) {

    companion object {
        /** The most messages one update keeps. */
        const val MAX_SIZE = 20
        private const val KEY = "inbox"

        /**
         * Volatile and only ever replaced as a whole list, so a reader on another thread sees one
         * complete list.
         */
        @Volatile
        private var messages: List<InboxManager> = emptyList()

        /** The messages last saved or loaded. */
        @JvmStatic
        fun getMessages(): List<InboxManager> = messages

        @JvmStatic
        fun getAiqInbox(campaign: Campaign): InboxManager = InboxManager(campaign)

        /** Replaces the stored inbox with [inbox]. */
        @JvmStatic
        fun saveInbox(context: Context, inbox: Map<String, InboxManager>) {
            // The store is written first, so the list changes only after the write has been handed
            // to the preferences.
            write(context, inbox)
            messages = inbox.values.toList()
        }

        @JvmStatic
        fun load(context: Context) {
            messages = read(context).values.toList()
        }

        /** Empties the loaded inbox; the stored one stays until saved over. */
        @JvmStatic
        fun clear() {
            messages = emptyList()
        }

        internal fun read(context: Context): Map<String, InboxManager> {
            // No stored entry gives an empty map, and stored text that isn't a JSON object throws
            // JSONException.
            val stored = PreferenceRepository.preferences(context).getString(KEY, null) ?: return emptyMap()
            val json = JSONObject(stored)
            return json.keys().asSequence().associateWith { InboxManager(Campaign.fromJson(json.getJSONObject(it))) }
        }

        internal fun write(context: Context, inbox: Map<String, InboxManager>) {
            val json = JSONObject()
            for ((key, message) in inbox) json.put(key, message.campaign.toJson())
            // apply updates the preferences in memory at once and writes them to disk in the
            // background.
            PreferenceRepository.preferences(context).edit().putString(KEY, json.toString()).apply()
        }
    }
}
