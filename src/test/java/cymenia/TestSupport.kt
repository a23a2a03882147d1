/*
 * Builds the campaign JSON that the rule tests parse, and resets the CymeNia singleton so each
 * ServerJobsTest starts from a new instance.
 */
package cymenia

import android.os.Looper
import com.minevel.CymeNia
import org.robolectric.Shadows.shadowOf

/** A campaign as the servers deliver it: config.json, campaign.json and the pushed attributes. */
internal fun configJson(template: String = "timesale_ver5_app") =
    """{"configs":{"7":{"campaignControlPercent":0,"campaignId":7,"elementId":3,"templateType":"$template",""" +
        """"variables":{"useRecommendedCloseExitPage":["purchasecompletion"],"forceClosePageTimeoutInMS":60000}}}}"""
internal const val CREATIVE_JSON = """{"7":{"css":"p{}","views":{"offer":"<p>OFFER</p>","present":"<p>PRESENT</p>"}}}"""
internal const val ATTRIBUTES_JSON = """{"elementId":3,"campaignId":7,"couponCode":"C1","triggers":[]}"""

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A fresh CymeNia.getInstance(), as a new process would have it. */
internal fun newCymeNia(): CymeNia {
    // Clears the static instance field by reflection, so getInstance builds a new CymeNia, as on
    // first use.
    CymeNia::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return CymeNia.getInstance()
}
