/*
 * Adds session defaults on top of the shared cache storage. Every two-argument put gets a fixed
 * time-to-live. The user id, session id and campaign state keys can be cleared together or have
 * their expiry extended.
 */
package cymenia

import cymenia.OfferState.IdleState
import android.app.Application
import app.logging.CacheStorage

internal open class CymeNiaCacheStorage constructor(application: Application) : CacheStorage(application) {

    //Store the value with a default ttl of two hours
    final override fun putInt(key: String, value: Int) {
        // These are final so subclasses cannot skip the default; 2 * 60 * 60 = 7200 is passed to
        // the three-argument overload.
        this.putInt(key, value, 2 * 60 * 60)
    }

    final override fun putLong(key: String, value: Long) {
        this.putLong(key, value, 2 * 60 * 60)
    }

    final override fun putString(key: String, value: String) {
        this.putString(key, value, 2 * 60 * 60)
    }

    fun clearSession() {
        this.remove("cymeNiaUsid")
        this.remove("cymeNiaSid")
        this.remove("cymeNiaCampaignState")
    }

    /**
     * Each of the three keys is read and rewritten as a string with the new ttl, and absent keys
     * are skipped rather than created.
     */
    fun renew(ttl: Int) {
        val userId = this.getString("cymeNiaUsid")
        if (userId != null) {
            this.putString("cymeNiaUsid", userId, ttl)
        }
        val sessionId = this.getString("cymeNiaSid")
        if (sessionId != null) {
            this.putString("cymeNiaSid", sessionId, ttl)
        }
        val campaignState = this.getString("cymeNiaCampaignState")
        if (campaignState != null) {
            this.putString("cymeNiaCampaignState", campaignState, ttl)
        }
    }

    /**
     * Save campaign state into cache
     *
     * @param state campaign state
     */
    fun saveCampaignState(state: OfferState) {
        //Save state of campaign in cache
        this.putString("cymeNiaCampaignState", state.getName())
    }

    /**
     * Retrieve campaign state from the cache
     *
     * @return state of the campaign
     */
    val campaignState: OfferState
        get() {
            val state = this.getString("cymeNiaCampaignState")
            // An absent value reads as IdleState, so after clearSession the campaign counts as
            // idle again.
            return if (state == null) IdleState else OfferState.parse(state)
        }
}
