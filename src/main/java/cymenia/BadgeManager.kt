/*
 * Drives a campaign's badge from page changes. updatePageState asks the campaign's navigation
 * strategy for the next OfferState, stores it only when the page types allow, saves the campaign
 * when the resolved state is PendingState, and then hides the badge or shows it as that state
 * requires. Badge views are kept per activity context, keyed by the context's hash code and held
 * weakly, and are built and added to the activity's content view on first need. As
 * BadgeView.BadgeCallback it receives the badge's shown, tap, interaction and time-out calls,
 * which move the campaign state on and send interaction events through eventSocket.
 */
package cymenia

import cymenia.badge.BadgeView
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import app.util.findWindow
import cymenia.campaign.CymeNiaCampaign
import cymenia.campaign.CampaignInteractionEvent
import cymenia.campaign.NavigationStrategy
import cymenia.campaign.OneStepStrategy
import java.lang.ref.WeakReference

internal open class BadgeManager(
    private val dealCacheStorage: CymeNiaCacheStorage,
    private val eventSocket: ConnectivityClient,
    private val campaignData: CymeNiaCampaign,
) : BadgeView.BadgeCallback {

    /**
     * Keyed by Context.hashCode(); the WeakReference lets a view be collected along with its
     * activity, after which get() returns null and the next lookup in getOrCreateBadgeView builds
     * a new view.
     */
    private val badgeViews: HashMap<Int, WeakReference<BadgeView>> = HashMap()
    /**
     * The !! means a campaign whose createStrategy() returns null makes construction throw
     * NullPointerException.
     */
    private val pageStateResolver: NavigationStrategy = campaignData.createStrategy()!!

    // Outside campaign pages any page may change the state; on campaign pages only the
    // primary, secondary or tertiary page types may.
    private fun hasRestrictedPageType(pageTypes: ArrayList<PageType>): Boolean {
        return if (containsCampaignPage(pageTypes)) {
            // For example, with Category as an exit page type, [Category] gives false, [Category,
            // PrimaryPageType] gives true, and [Product] never reaches this branch and gives true.
            pageTypes.any {
                it in listOf(
                    PageType.PrimaryPageType,
                    PageType.SecondaryPageType,
                    PageType.TertiaryPageType
                )
            }
        } else {
            true
        }
    }

    /**
     * Returns the cached view while its reference is live; otherwise it builds a BadgeView with
     * this manager as callback, caches it and adds it to the window's android.R.id.content view.
     * If that view isn't found, the badge is cached but never attached.
     */
    private fun getOrCreateBadgeView(activityContext: Context): BadgeView =
        badgeViews[activityContext.hashCode()]?.get()
            ?: run {
                val newBadgeView = BadgeView(activityContext, campaignData, this)
                badgeViews[activityContext.hashCode()] = WeakReference(newBadgeView)
                activityContext.findWindow().decorView
                    .findViewById<ViewGroup>(android.R.id.content)
                    ?.addView(newBadgeView)
                newBadgeView
            }

    /**
     * A page counts as a campaign page when any of its types is one of the campaign's exit page
     * types.
     */
    private fun containsCampaignPage(pageTypes: ArrayList<PageType>): Boolean =
        pageTypes.any { campaignData.exitPageTypes.contains(it) }

    /**
     * The flag is set on the attributes before saving, so the saved record carries the current
     * isEnabled value.
     */
    private fun persistCampaignState(isEnabled: Boolean) {
        campaignData.attributes.setIsControl(isEnabled)
        eventSocket.saveCampaign(campaignData.attributes)
    }

    /**
     * Each event carries the campaign id and element id from the attributes plus the given name.
     */
    private fun sendEvent(eventName: String) {
        CampaignInteractionEvent(
            campaignData.attributes.getCampaignId(),
            campaignData.attributes.getElementId(),
            eventName
        )
            .also { eventSocket.sendInteractionEvent(it) }
    }

    private fun showBadgeCollapsed(activityContext: Context) {
        // Collapsed badges appear without animation, while showBadgeExpanded animates.
        getOrCreateBadgeView(activityContext).updateVisibility(
            isCollapsed = true,
            isAnimated = false
        )
    }

    private fun showBadgeExpanded(activityContext: Context) {
        getOrCreateBadgeView(activityContext).updateVisibility(
            isCollapsed = false,
            isAnimated = true
        )
    }

    /**
     * Idle, dismissed, ready and closed hide the badge; pending and active expand it and send a
     * show-offer or show-present event on every call; shown and expired collapse it. The eight
     * states of OfferState are all covered.
     */
    private fun handleState(context: Context, state: cymenia.OfferState) {
        if (state in listOf(
                OfferState.IdleState,
                OfferState.DismissedState,
                OfferState.ReadyState,
                OfferState.ClosedState
            )
        ) {
            hideBadge(context)
        } else if (state == OfferState.PendingState) {
            showBadgeExpanded(context)
            sendEvent(CampaignInteractionEvent.EventType.SHOW_OFFER_VIEW.label)
        } else if (state == OfferState.ActiveState) {
            showBadgeExpanded(context)
            sendEvent(CampaignInteractionEvent.EventType.SHOW_PRESENT_VIEW.label)
        } else if (state in listOf(
                OfferState.ShownState,
                OfferState.ExpiredState
            )
        ) {
            showBadgeCollapsed(context)
        }
    }

    /**
     * Pending becomes Shown with its end time set from now, e.g. timeout 30000 at time t gives
     * offerEndTime t + 30000; Active becomes Expired.
     */
    override fun onBadgeShown() {
        if (campaignData.currentState == OfferState.PendingState) {
            campaignData.setState(OfferState.ShownState)
            campaignData.offerEndTime = System.currentTimeMillis() + campaignData.timeout
        }
        if (campaignData.currentState == OfferState.ActiveState) {
            campaignData.setState(
                newState = OfferState.ExpiredState
            )
        }
    }

    override fun onOfferTapped(activityContext: Context) {
        // The tap is broadcast only for OneStepStrategy strategies.
        if (campaignData.createStrategy() is OneStepStrategy) {
            // Receivers pick this up by the action "cymenia_offer_tapped" and read the element id
            // from the "element_id" extra.
            val intent = Intent().apply {
                putExtra("element_id", campaignData.elementId)
                action = "cymenia_offer_tapped"
            }
            activityContext.sendBroadcast(intent)
        }
    }

    override fun onInteraction(interactionEventName: String) {
        sendEvent(interactionEventName)
    }

    /**
     * A time-out returns the campaign to ReadyState and reports a TIME_OUT event.
     */
    override fun onTimeOut() {
        campaignData.setState(newState = OfferState.ReadyState)
        sendEvent(CampaignInteractionEvent.EventType.TIME_OUT.label)
    }

    fun updateBadgeConfig(badgeConfig: BadgeConfig) {
        // Only views whose activities are still alive receive the config; cleared references are
        // skipped.
        badgeViews.forEach { (_, badgeView) ->
            badgeView.get()?.applyBadgeConfig(badgeConfig)
        }
    }

    fun dismissBadge(activityContext: Context) {
        // dismissBadge and hideBadge act only on an existing view for this context and do nothing
        // when none exists or it was collected; neither creates a view.
        badgeViews[activityContext.hashCode()]?.get()?.dismiss()
    }

    fun hideBadge(activityContext: Context) {
        badgeViews[activityContext.hashCode()]
            ?.get()
            ?.hide()
    }

    fun setDisplayTime(displayTimeMillis: Long) {
        campaignData.cachedTimeout = displayTimeMillis
    }

    fun updatePageState(activityContext: Context, pageTypes: ArrayList<PageType>) {
        val originalState = campaignData.currentState
        // newState may equal the original, and it is computed even when the page types will keep
        // it from being stored.
        val newState = pageStateResolver.nextState(originalState, pageTypes)

        // When the state is not written, the campaign keeps originalState, yet newState below
        // still decides persistence and the badge.
        if ((hasRestrictedPageType(pageTypes)) &&
            originalState != newState
        ) {
            campaignData.setState(newState)
        }

        // Read after the possible setState, so it reflects the new state.
        val isEnabled = campaignData.isEnabled()
        if (newState == OfferState.PendingState) {
            persistCampaignState(isEnabled)
        }

        // Enabled campaigns and campaign pages always hide the badge; otherwise newState picks
        // hide, expand or collapse.
        if (isEnabled || containsCampaignPage(pageTypes)) {
            hideBadge(activityContext)
        } else {
            handleState(activityContext, newState)
        }
    }

    fun restartBadge(activityContext: Context) {
        // The reset goes first so handleState renders from the state read back from the campaign;
        // when that is ReadyState the badge is hidden.
        campaignData.setState(
            newState = OfferState.ReadyState,
        )
        handleState(
            activityContext,
            campaignData.currentState
        )
    }
}
