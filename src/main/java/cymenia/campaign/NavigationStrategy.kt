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

    /**
     * Steps on from each result until an allowed state, at most once per state; when none is
     * reached, the current state stays.
     */
    fun nextState(currentState: OfferState, pageTypes: ArrayList<PageType>): OfferState {
        var state: OfferState = currentState
        var steps = 0
        do state = state.forPageTypes(pageTypes)
        while (!getValidStates().contains(state) && ++steps < OfferState::class.sealedSubclasses.size)
        return if (getValidStates().contains(state)) state else currentState
    }
}
