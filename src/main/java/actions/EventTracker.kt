/*
 * Maps each in-app campaign happening to a named event logged through AiquaSdk. Each entry point
 * builds a JSONObject of parameters and passes it to the one private log method. Parameters that
 * come from the caller or the campaign are copied before a field is added, so the source object is
 * never changed.
 */
package actions

import android.content.Context
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.inapp.ui.ArrowDirection
import com.minevel.aiqua.sdk.inapp.ui.Direction
import model.Campaign
import model.CampaignAnchor
import org.json.JSONObject

/**
 * Logs what happens to an in-app campaign as SDK events, each carrying the campaign's
 * notificationId: shown ("qg_inapp_displayed", given by the caller), closed, dismissed, opened and
 * closed again (toggled), and clicked.
 */
object EventTracker {

    /** A badge anchored "topRight" sits at the right edge, its message left of it, the arrow pointing right. */
    fun toArrowDirection(anchor: CampaignAnchor?): ArrowDirection =
        if (anchor?.position == "topRight") Direction.RIGHT else Direction.LEFT

    /** Previews of a campaign are not tracked. */
    fun shouldTrackDismiss(campaign: Campaign): Boolean = !campaign.isPreview

    /**
     * Wraps the id alone: notificationId 7 is sent as {"notificationId":7}.
     */
    fun trackEvent(context: Context, eventName: String, notificationId: Long) =
        log(context, eventName, JSONObject().put("notificationId", notificationId))

    fun trackEvent(context: Context, eventName: String, params: JSONObject?) = log(context, eventName, params)

    fun onInAppClosed(context: Context, notificationId: Long) = trackEvent(context, "qg_inapp_closed", notificationId)

    /** The campaign's event parameters, with the deep link the user chose, if any. */
    fun trackDismiss(context: Context, campaign: Campaign) = log(context, "qg_inapp_dismissed", campaign.eventParams)

    /** [action] is "open" or "close". */
    fun trackInAppAction(context: Context, params: JSONObject?, action: String) =
        log(context, "qg_inapp_toggled", JSONObject((params ?: JSONObject()).toString()).put("action", action))

    fun trackBadgeToggle(context: Context, notificationId: Long, action: String) =
        trackInAppAction(context, JSONObject().put("notificationId", notificationId), action)

    /**
     * Produces the same event as trackBadgeToggle.
     */
    fun trackToggle(context: Context, notificationId: Long, action: String) = trackBadgeToggle(context, notificationId, action)

    /**
     * Copies eventParams before adding clickAction, so the campaign's own parameters are not
     * changed.
     */
    fun trackMessageClick(context: Context, campaign: Campaign) =
        log(context, "qg_inapp_clicked", JSONObject(campaign.eventParams.toString()).put("clickAction", campaign.clickAction))

    /** [index] counts the creative's action buttons from 1. */
    fun trackAction(context: Context, notificationId: Long, index: Int, label: String) =
        log(context, "qg_inapp_clicked", JSONObject().put("notificationId", notificationId)
            .put("actionIndex", index).put("callToActionText", label))

    /**
     * Every event goes through here; a null params value is passed on to logEventWithParams
     * unchanged.
     */
    private fun log(context: Context, eventName: String, params: JSONObject?) {
        AiquaSdk.getInstance(context).logEventWithParams(eventName, params)
    }
}
