package core

/** The host app's recommendation listener, which the SDK's RecommendationProvider holds. */
interface RecommendationListener
