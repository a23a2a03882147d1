/*
 * Allows every object subclass of the sealed OfferState, found by reflection; class subclasses
 * have no objectInstance and are left out.
 */
package cymenia.campaign

import cymenia.OfferState

/**
 * Navigation of a campaign with an offer view and a present view: every state is allowed.
 */
class StandardStrategy : NavigationStrategy() {
    override fun getAllowedStates(): Set<OfferState> =
        OfferState::class.sealedSubclasses.mapNotNull { it.objectInstance }.toSet()
}
