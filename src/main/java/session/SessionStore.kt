/*
 * Keeps one session id per application, created as a random UUID on start and cleared on end,
 * shared by every caller of [getInstance].
 */
package session

import android.content.Context
import java.util.UUID

/** The current upload session of the application: its id, or none once ended. */
class SessionStore private constructor(private val context: Context) {

    @Volatile
    var sessionId: String? = null
        private set

    fun startSession() {
        sessionId = UUID.randomUUID().toString()
    }

    fun endSession() {
        sessionId = null
    }

    companion object {
        private var instance: SessionStore? = null

        /** One store per application; a new application (as in each Robolectric test) gets its own. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SessionStore {
            val app = context.applicationContext
            // A cached store is reused only for the very same application object. A different one
            // replaces the cache, and the old store's session id is no longer reached through
            // here.
            return instance?.takeIf { it.context === app } ?: SessionStore(app).also { instance = it }
        }
    }
}
