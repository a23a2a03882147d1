/*
 * One mutable listener slot that clients read and write through.
 */
package provider

import core.RecommendationListener

/** Holds the host's recommendation listener for the clients made on it. */
interface RecommendationProvider {
    var listener: RecommendationListener?
}
