/*
 * Coordinates campaign badges. Each request rebuilds the current campaign from cache storage and
 * goes to a BadgeManager cached under that campaign's element id, which is created on first use.
 * Page types recorded through addPageTypes decide whether a new campaign starts in ReadyState.
 * Changes to BadgeConfig reach the handler through the Observer callback.
 */
package cymenia

import android.content.Context
import cymenia.OfferState.DismissedState
import cymenia.OfferState.IdleState
import cymenia.OfferState.ReadyState
import cymenia.PageType.PrimaryPageType
import cymenia.PageType.SecondaryPageType
import cymenia.PageType.TertiaryPageType
import cymenia.campaign.CymeNiaCampaign
import cymenia.campaign.CampaignAttributes
import app.json.toJsonString
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

// Campaign Manager to manage the state/flow of campaigns
internal class CampaignManager constructor(
    private val storage: CymeNiaCacheStorage,
    private val socket: ConnectivityClient
) : Observer {

    /**
     * Created on first access through pageTypes, and it only grows because nothing removes
     * entries.
     */
    private val pageTypeSet = lazy { mutableSetOf<PageType>() }
    private val pages = HashMap<Int, BadgeManager>() //Key is the campaign's element id

    /**
     * Returns null when no campaign is cached, or when createStrategy is null for an element id
     * with no handler yet. ReadyState is applied only when the handler is created, so page types
     * added later do not change an existing campaign.
     */
    private fun getOrCreatePageHandler(): BadgeManager? {
        val campaign = CymeNiaCampaign.create(this.storage) ?: return null
        return (this.pages[campaign.elementId] //Retrieve associated pageHandler based on elementId key
            ?: (if ((campaign.createStrategy() != null)) { //Campaign's strategy is valid
                if (this.hasRequiredPageType()) //Check if required page type is satisfied
                    campaign.setState(ReadyState)

                return BadgeManager(storage, socket, campaign).also {
                    this@CampaignManager.pages[campaign.elementId] =
                        it //Cache the handler by element id
                }
            } else null))
    }

    private fun hasRequiredPageType(): Boolean {
        return arrayOf(SecondaryPageType, TertiaryPageType).any {
            this@CampaignManager.pageTypes.contains(
                it
            )
        } //Check if required page type is satisfied
    }

    private val pageTypes: MutableSet<PageType>
        get() = this.pageTypeSet.value

    fun onStart(context: Context) {
        this.getOrCreatePageHandler()?.dismissBadge(context)
    }

    fun onStop(context: Context) {
        this.getOrCreatePageHandler()?.hideBadge(context)
    }

    fun handleAttributes(
        contextRef: WeakReference<Context>?,
        pageTypes: ArrayList<PageType>,
        attributes: CampaignAttributes
    ) {
        // Attributes are handled only when neither secondary nor tertiary page types are present.
        // A missing cached state reads as IdleState, so the first campaign passes and later ones
        // are ignored.
        if (!pageTypes.contains(SecondaryPageType) && !pageTypes.contains(TertiaryPageType)) {
            if (this.storage.campaignState != IdleState) return
            this.storage.putString("cymeNiaCampaignAttributes", toJsonString(attributes))
            this.storage.saveCampaignState(DismissedState)

            if (contextRef != null && !pageTypes.contains(PrimaryPageType)) {
                contextRef.get()?.let { this@CampaignManager.showPage(it, pageTypes) }
            }
        }
    }

    fun setDelaySeconds(delaySeconds: Int) {
        // Converting to Long before multiplying keeps large values from overflowing Int; for
        // example, 5 seconds becomes 5000 ms.
        this.getOrCreatePageHandler()?.setDisplayTime(delaySeconds.toLong() * 1000)
    }

    fun showPage(context: Context, pageTypes: ArrayList<PageType>) {
        this.getOrCreatePageHandler()?.updatePageState(context, pageTypes)
    }

    fun addPageTypes(pageTypes: ArrayList<PageType>) {
        this@CampaignManager.pageTypes.addAll(pageTypes)
    }

    fun refreshPages(context: Context) {
        this.pages.forEach { (_, value) ->
            value.restartBadge(context)
        }
    }

    override fun update(observable: Observable, arg: Any?) {
        val pageHandle = this.getOrCreatePageHandler() ?: return
        // The cast throws ClassCastException if this observer is registered on anything other than
        // a BadgeConfig.
        pageHandle.updateBadgeConfig(observable as BadgeConfig)
    }
}
