/*
 * Forwards its listener property to the provider and stores nothing itself, so all clients on one
 * provider see the same listener.
 */
package provider

import core.RecommendationListener

/** A client of a [RecommendationProvider]: the listener it sets and gets is the provider's. */
class RecommendationClient(private val provider: RecommendationProvider) {
    var listener: RecommendationListener?
        get() = provider.listener
        set(value) {
            provider.listener = value
        }
}
