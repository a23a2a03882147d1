/*
 * Builds the view for a campaign's type when autoDismiss is first assigned. It keeps the badge,
 * expandable or HTML view so their expanded state can be read and they can be destroyed. It also
 * adapts view callbacks: the closer turns every dismiss, action or link into a user close, and the
 * creative-studio listener reports the studio's start and turns its end into a user close.
 */
package com.minevel.aiqua.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import actions.ActionListener
import actions.CustomActionListener
import com.minevel.aiqua.sdk.InAppManager.CampaignType
import com.minevel.aiqua.sdk.inapp.ui.BadgeContainer
import com.minevel.aiqua.sdk.inapp.ui.ExpandableBadgeView
import com.minevel.aiqua.sdk.inapp.ui.InAppCreativeView
import model.Campaign
import prefs.PreferenceRepository
import com.minevel.aiqua.sdk.inapp.ui.InAppView as HtmlView

/**
 * What InAppManager lays over the activity's content for a campaign: the view for its type, the
 * floating badge (1), the expandable badge with its creative (2 and 3), the HTML view (5) or the
 * creative-studio view (6, on the host that the remote config's first value names). That view's
 * closes and its creative's start go to the [InAppViewListener].
 */
@SuppressLint("ViewConstructor")
internal class InAppView(activity: Activity, campaign: Campaign, private val listener: InAppViewListener) :
    FrameLayout(activity) {

    interface InAppViewListener {
        fun onClosePermanently(view: View, id: Long?)

        /** [byUser]: the user closed it, which is tracked. */
        fun onClose(view: View, id: Long?, byUser: Boolean)

        fun onCreativeStudioStarted()
    }

    val campaign: Campaign? = campaign

    /**
     * True for a display the manager timed, whose view animates; false for a re-show on resume.
     * Setting it builds the campaign's view.
     */
    var autoDismiss = false
        set(value) {
            // The initial false skips this setter, so nothing is built until it is assigned. The
            // field is set before building because build passes autoDismiss on to the expandable
            // and HTML views.
            field = value
            // Only the first assignment builds; later ones change the flag alone and leave the
            // existing child as it was.
            if (childCount == 0) addView(build(campaign!!), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

    var badge: BadgeContainer? = null
        private set
    var webView: HtmlView? = null
        private set
    var overlay: ExpandableBadgeView? = null
        private set

    /** The badge's message or the creative shown, for the re-show; null for the creative studio. */
    val expandStatus: Boolean?
        get() = badge?.expanded ?: webView?.expanded ?: overlay?.expanded

    private val type = CampaignType.fromCode(campaign.typeCode)
    /**
     * Read once per view. For a creative-studio campaign, init rejects a null or empty value,
     * which is why build may use !! on it.
     */
    private val creativeStudioHost = PreferenceRepository(activity).configOne

    private val closer = object : CustomActionListener {
        override fun onDismiss() = listener.onClose(this@InAppView, campaign.notificationId, true)

        // Any action or link click closes the view as a user close; the action name and URL are
        // not passed on.
        override fun onAction(action: String) = onDismiss()

        override fun onLinkAction(url: String?) = onDismiss()

        override fun onPermanentClose() = listener.onClosePermanently(this@InAppView, campaign.notificationId)
    }

    /** The creative studio reports its start as onDismiss and its end as onLinkAction. */
    private val creativeStudioListener = object : ActionListener {
        override fun onDismiss() = listener.onCreativeStudioStarted()

        override fun onLinkAction(url: String?) = closer.onDismiss()
    }

    init {
        if (type == CampaignType.CreativeStudio && creativeStudioHost.isNullOrEmpty()) {
            throw Exception("missing_cstudio_endpoint")
        }
    }

    /**
     * Floating always gets false rather than autoDismiss, Image and Sized share
     * ExpandableBadgeView, and any other type throws out of the autoDismiss setter.
     */
    private fun build(campaign: Campaign): View = when (type) {
        CampaignType.Floating -> BadgeContainer(context, campaign, closer, false).also { badge = it }
        CampaignType.Image, CampaignType.Sized ->
            ExpandableBadgeView(context, campaign, closer, autoDismiss).also { overlay = it }
        CampaignType.Html -> HtmlView(context, campaign, closer, autoDismiss).also { webView = it }
        CampaignType.CreativeStudio -> InAppCreativeView(context, creativeStudioHost!!, campaign, creativeStudioListener)
        else -> throw Exception("No view for campaign type ${campaign.typeCode}")
    }

    /**
     * Releases the HTML and expandable views; the badge and creative-studio views get no call
     * here.
     */
    fun destroy() {
        webView?.destroy()
        overlay?.destroy()
    }
}
