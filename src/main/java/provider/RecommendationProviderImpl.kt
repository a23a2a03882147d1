/*
 * Keeps the listener in a volatile field, so a value set on one thread is visible to readers on
 * another.
 */
package provider

import android.content.Context
import core.RecommendationListener

/** The SDK's provider: it keeps the listener last set for the application. */
class RecommendationProviderImpl(context: Context) : RecommendationProvider {
    @Volatile
    override var listener: RecommendationListener? = null
}
