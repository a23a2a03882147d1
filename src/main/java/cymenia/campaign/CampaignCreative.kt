/*
 * Holds a campaign's CSS and views; CSS defaults to an empty string.
 */
package cymenia.campaign

data class CampaignCreative(
    private val css: String = "",
    private val views: Views = Views()) {

    fun getCss(): String {
        return css
    }

    fun getViews(): Views {
        return views
    }
}
