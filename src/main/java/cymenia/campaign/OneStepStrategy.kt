/*
 * Allows the standard states minus ActiveState and ExpiredState, so any state added to
 * StandardStrategy's set is allowed here too.
 */
package cymenia.campaign

import cymenia.OfferState

/**
 * Navigation of a campaign with an offer view only: it never reaches the present view's states.
 */
class OneStepStrategy : NavigationStrategy() {
    override fun getAllowedStates(): Set<OfferState> =
        StandardStrategy().getAllowedStates() - setOf(OfferState.ActiveState, OfferState.ExpiredState)
}
