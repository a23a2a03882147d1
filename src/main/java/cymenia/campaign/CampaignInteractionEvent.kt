/*
 * Records an interaction by campaign id, element id and event name; EventType pairs each
 * interaction kind with its lowercase label.
 */
package cymenia.campaign

data class CampaignInteractionEvent(private val campaignId: Int, private val elementId: Int, private val eventName: String) {
    enum class EventType(val label: String) {
        SHOW_OFFER_VIEW("show_offerview"),
        SHOW_PRESENT_VIEW("show_presentview"),
        CLICK_FILTER("click_filter"),
        CLICK_CLOSE("click_close"),
        CLICK_BADGE("click_badge"),
        TIME_OUT("timeout");
    }
}
