package cymenia.campaign

import cymenia.OfferState
import cymenia.PageType

abstract class NavigationStrategy {
    private fun getValidStates(): Set<OfferState> {
        return getAllowedStates()
    }

    /**
     * Each subclass lists the states its navigation may use. nextState checks against this set.
     */
    internal abstract fun getAllowedStates(): Set<OfferState>

    fun nextState(currentState: OfferState, pageTypes: ArrayList<PageType>): OfferState {
        var state: OfferState
        do state = currentState.forPageTypes(pageTypes)
        while (!getValidStates().contains(currentState))
        return state
    }
}
