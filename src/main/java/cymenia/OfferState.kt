/*
 * Models the offer as eight singleton states, each holding its own transition table: which state
 * follows on a primary, secondary, tertiary or any other page. forPageTypes picks one transition,
 * with primary ranked over secondary over tertiary, and parse turns a lower-case state name back
 * into its object. The tables are mutable vars, and PendingState, ShownState and DismissedState
 * expose setters, so a change affects every user of these shared objects for the life of the
 * process.
 */
package cymenia

sealed class OfferState {
    abstract fun pagePrimary(): OfferState
    abstract fun pageSecondary(): OfferState
    abstract fun pageTertiary(): OfferState
    abstract fun pageFallback(): OfferState

    companion object {
        // Matches the lower-case class name of a state object; unknown names fall back to ClosedState.
        private fun findStateByName(stateString: String): OfferState =
            OfferState::class.sealedSubclasses.find {
                // Names come from toString, so "pendingstate" finds PendingState, while
                // "PendingState" or "pending" yields ClosedState.
                it.objectInstance?.toString() == stateString
            }?.objectInstance ?: ClosedState

        fun parse(stateString: String): OfferState =
            findStateByName(stateString)
    }

    /**
     * Priority follows the branch order: [Product, SecondaryPageType, PrimaryPageType] gives
     * pagePrimary(), and an empty list gives pageFallback(). For instance, PendingState with
     * [TertiaryPageType] gives ReadyState.
     */
    fun forPageTypes(pageTypes: ArrayList<PageType>): OfferState =
        if (PageType.PrimaryPageType in pageTypes) {
            this.pagePrimary()
        } else if (PageType.SecondaryPageType in pageTypes) {
            this.pageSecondary()
        } else if (PageType.TertiaryPageType in pageTypes) {
            this.pageTertiary()
        } else {
            this.pageFallback()
        }

    /**
     * The name round-trips through parse, e.g. IdleState gives "idlestate" and parse("idlestate")
     * gives IdleState.
     */
    fun getName(): String = toString()

    override fun toString(): String = javaClass.simpleName.lowercase()

    /**
     * Stays idle on primary and other pages; secondary or tertiary pages move it to Ready.
     */
    object IdleState : OfferState() {
        private var primary: OfferState = this
        private var secondary: OfferState = ReadyState
        private var tertiary: OfferState = ReadyState
        private var fallback: OfferState = this

        override fun pagePrimary(): OfferState = primary

        override fun pageSecondary(): OfferState = secondary

        override fun pageTertiary(): OfferState = tertiary

        override fun pageFallback(): OfferState = fallback
    }

    /**
     * Ready never leaves by page transitions; every page type keeps it Ready.
     */
    object ReadyState : OfferState() {
        private var primary: OfferState = this
        private var secondary: OfferState = this
        private var tertiary: OfferState = this
        private var fallback: OfferState = this

        override fun pagePrimary(): OfferState = primary

        override fun pageSecondary(): OfferState = secondary

        override fun pageTertiary(): OfferState = tertiary

        override fun pageFallback(): OfferState = fallback
    }

    /**
     * Primary and secondary pages activate the offer, tertiary resets it to Ready, and any other
     * page marks it Shown.
     */
    object PendingState : OfferState() {
        private var primary: OfferState = ActiveState
        private var secondary: OfferState = ActiveState
        private var tertiary: OfferState = ReadyState
        private var fallback: OfferState = ShownState

        override fun pagePrimary(): OfferState = primary

        override fun pageSecondary(): OfferState = secondary

        override fun pageTertiary(): OfferState = tertiary

        override fun pageFallback(): OfferState = fallback

        /**
         * Replaces the primary and secondary targets on the shared object, so every later
         * forPageTypes call from Pending uses them.
         */
        fun setPrimary(state: OfferState) {
            this.primary = state
        }

        fun setSecondary(state: OfferState) {
            this.secondary = state
        }
    }

    /**
     * Tertiary pages reset to Ready; every other page expires the offer.
     */
    object ActiveState : OfferState() {
        private var primary: OfferState = ExpiredState
        private var secondary: OfferState = ExpiredState
        private var tertiary: OfferState = ReadyState
        private var fallback: OfferState = ExpiredState


        override fun pagePrimary(): OfferState = primary

        override fun pageSecondary(): OfferState = secondary

        override fun pageTertiary(): OfferState = tertiary

        override fun pageFallback(): OfferState = fallback
    }

    /**
     * Primary and secondary pages activate, tertiary resets to Ready, and other pages keep it
     * Shown.
     */
    object ShownState : OfferState() {
        private var primary: OfferState = ActiveState
        private var secondary: OfferState = ActiveState
        private var tertiary: OfferState = ReadyState
        private var fallback: OfferState = this

        override fun pagePrimary(): OfferState = primary

        override fun pageSecondary(): OfferState = secondary

        override fun pageTertiary(): OfferState = tertiary

        override fun pageFallback(): OfferState = fallback

        fun setPrimary(state: OfferState) {
            this.primary = state
        }

        fun setSecondary(state: OfferState) {
            this.secondary = state
        }
    }

    /**
     * Only a tertiary page leaves Expired, going to Ready.
     */
    object ExpiredState : OfferState() {
        private var primary: OfferState = this
        private var secondary: OfferState = this
        private var tertiary: OfferState = ReadyState
        private var fallback: OfferState = this

        override fun pagePrimary(): OfferState = primary

        override fun pageSecondary(): OfferState = secondary

        override fun pageTertiary(): OfferState = tertiary

        override fun pageFallback(): OfferState = fallback
    }

    /**
     * Primary keeps it dismissed, secondary and tertiary go to Ready, and any other page brings it
     * back to Pending.
     */
    object DismissedState : OfferState() {
        private var primary: OfferState = this
        private var secondary: OfferState = ReadyState
        private var tertiary: OfferState = ReadyState
        private var fallback: OfferState = PendingState

        override fun pagePrimary(): OfferState = primary

        override fun pageSecondary(): OfferState = secondary

        override fun pageTertiary(): OfferState = tertiary

        override fun pageFallback(): OfferState = fallback

        /**
         * Only the primary target of DismissedState can be replaced.
         */
        fun setPrimary(state: OfferState) {
            this.primary = state
        }
    }

    /**
     * Every page type moves Closed to Ready, which is also where unknown names parsed as
     * ClosedState end up.
     */
    object ClosedState : OfferState() {
        private var primary: OfferState = ReadyState
        private var secondary: OfferState = ReadyState
        private var tertiary: OfferState = ReadyState
        private var fallback: OfferState = ReadyState

        override fun pagePrimary(): OfferState = primary

        override fun pageSecondary(): OfferState = secondary

        override fun pageTertiary(): OfferState = tertiary

        override fun pageFallback(): OfferState = fallback
    }
}
