/*
 * Builds one campaign from three cached JSON entries and answers what is needed to show it.
 * CampaignFactory.create decodes the attributes first and uses their campaign id to pick the
 * config and the creative; it returns null as soon as any piece is missing or fails to parse.
 * Membership is decided once per instance by a deterministic sample keyed on the campaign id and a
 * per-user bucket in cache storage. The offer state, offer end time and bucket all live in
 * cymeNiaCacheStorage, and buildHtml reads the state again on each call.
 */
package cymenia.campaign

import android.annotation.SuppressLint
import android.util.Log

import java.io.StringReader
import java.security.SecureRandom
import java.util.LinkedList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import cymenia.CymeNiaCacheStorage
import cymenia.OfferState
import cymenia.PageType
import app.parsing.parseJson

internal open class CymeNiaCampaign(private val cymeNiaCacheStorage: CymeNiaCacheStorage, val attributes: CampaignAttributes, val campaignConfig: CampaignConfig, private val campaignCreative: CampaignCreative) {
    /**
     * Computed on the first isEnabled call and then fixed for this instance, even if the stored
     * bucket changes later.
     */
    private val enabled: Lazy<Boolean> = lazy {
        isUserInCampaign()
    }
    private val pageTypes: Lazy<Set<PageType>> = lazy {
        loadPageTypes()
    }

    @SuppressLint("TrulyRandom")
    private fun randomBucket(): Int {
        // Gives a uniform bucket in 0..99, matching the 100 values isInSample draws from.
        return SecureRandom().nextInt(100)
    }


    private fun getCreativeForState(state: OfferState): String {
        return when  {
            // Pending and shown states render the offer view. Active and expired states render the
            // present view, or nothing when it is null.
            state == OfferState.PendingState || state == OfferState.ShownState -> {
                campaignCreative.getViews().offer
            }
            state == OfferState.ActiveState || state == OfferState.ExpiredState -> {
                campaignCreative.getViews().present ?: ""
            }
            else -> {
                ""
            }
        }
    }


    private fun isUserInCampaign(): Boolean {
        // A 0 percent campaign returns before the bucket is read, so no bucket is created for it.
        if (campaignConfig.getCampaignControlPercent() == 0) {
            return false
        }
        // The user's bucket is kept for one year
        val bucket = cymeNiaCacheStorage.getInt("cymeNiaAppRdNum") ?: randomBucket().also {
            cymeNiaCacheStorage.putInt("cymeNiaAppRdNum", it, 31536000)
        }

        // Draws as many values as the control percent. For example, 20 percent means 20 of the 100
        // buckets are in the campaign.
        return isInSample(
            campaignConfig.getCampaignId(),
            campaignConfig.getCampaignControlPercent(),
            bucket
        )
    }



    /**
     * A missing key yields an empty set through JSONException, and a config without variables an
     * empty set too. Entries that are not PageType names are dropped one by one.
     */
    private fun loadPageTypes(): Set<PageType> {
        val exitPageTypes = ArrayList<PageType>()
        try {
            val exitPageTypesArray = campaignConfig.getVariables()?.get("useRecommendedCloseExitPage", JSONArray::class.java)
            exitPageTypesArray?.let {
                for (i in 0 until it.length()) {
                    try {
                        val value = PageType.fromString(it[i].toString())
                        exitPageTypes.add(value)
                    } catch (e: IllegalArgumentException) {
                        // Skip values that are not page types
                    }
                }
            }
        } catch (e: JSONException) {
        }
        return exitPageTypes.toSet()
    }

    // Xorshift step with shifts 13, 17 and 5
    private fun xorShift(inpSeed: Int): UInt {
        var seed = inpSeed
        // shl and shr act on the signed Int, so shr 17 copies the sign bit into the top bits of a
        // negative value.
        var xored = (seed shl 13)
        xored = xored xor seed

        seed = (xored shr 17)
        seed = seed xor xored

        xored = seed shl 5
        xored = seed xor xored

        // toUInt keeps the 32 bits unchanged, so a negative Int becomes a large unsigned value.
        return xored.toUInt()
    }

    // Picks nItems distinct values out of 0..99 from the seed and checks whether testId is among them
    internal fun isInSample(seed: Int, nItems: Int, testId: Int): Boolean {
        // Widening the UInt to Long keeps it in 0..4294967295, so the modulus below is never
        // negative.
        var seedIndex = xorShift(seed).toLong()
        val result = LinkedList<Int>()
        val range = LinkedList<Int>()
        // push adds at the head, so range holds 99 down to 0. With seed 1, the first pick is index
        // 270369 % 100 = 69, which is the value 30.
        for (i in 0 until 100) {
            range.push(i)
        }
        for (i in 0 until nItems) {
            // Each pick is removed from range, so the results stay distinct and range.size shrinks
            // by one per pick.
            val resultIndex = (seedIndex % range.size).toInt()
            result.push(range[resultIndex])
            range.removeAt(resultIndex)
            // toInt wraps the Long back to the same 32 bits before the next xorshift step.
            seedIndex = xorShift(seedIndex.toInt()).toLong()
        }
        return result.contains(testId)
    }

    val campaignId: Int
        get() {
            return attributes.getCampaignId()
        }

    val elementId: Int
        get() = attributes.getElementId()

    val currentState: OfferState
        get() = cymeNiaCacheStorage.campaignState


    fun buildHtml(): String {
        // Creative CSS comes before custom CSS, so a customCss rule of equal specificity wins in
        // the cascade.
        return """
                <!DOCTYPE html>
                <html>
                <head>
                <title></title>
                <style>
                ${campaignCreative.getCss()}
                ${campaignConfig.getCustomCss() ?: ""}
                </style>
                </head>
                <body>
                <div id="zc-plugincontainer">
                ${getCreativeForState(currentState)}
                </div>
                </body>
                </html>
                """.trimIndent()
    }

    /**
     * A value of 0 means no override; timeout returns any other value as it is.
     */
    var cachedTimeout: Long = 0

    /**
     * A non-zero cachedTimeout skips the lookup of forceClosePageTimeoutInMS. The two-hour fallback
     * applies only when the lookup throws JSONException, as it does for a config without variables.
     */
    val timeout: Long
        get() {
            if (cachedTimeout != 0L) {
                return cachedTimeout
            }
            // Accepts any Number from the variables and truncates it to Long. The fallback is
            // 7200000 ms.
            return try {
                (campaignConfig.getVariables() ?: throw JSONException("no variables")).get("forceClosePageTimeoutInMS", Number::class.java).toLong()
            } catch (e: JSONException) {
                // Two hours
                (2 * 60 * 60 * 1000).toLong()
            }
        }

    var offerEndTime: Long
        get() = cymeNiaCacheStorage.getLong("cymeNiaOfferEndTime") ?: 0L
        set(value) {
            cymeNiaCacheStorage.putLong("cymeNiaOfferEndTime", value)
        }

    fun createStrategy(): NavigationStrategy? {
        // The when has no else branch, so it compiles only while these three cases cover every
        // TemplateType. UNKNOWN gives no strategy.
        return when (campaignConfig.getTemplateType()) {
            TemplateType.STANDARD -> StandardStrategy()
            TemplateType.ONE_STEP -> OneStepStrategy()
            TemplateType.UNKNOWN -> null
        }
    }

    val exitPageTypes: Set<PageType> get() = pageTypes.value

    public fun isEnabled(): Boolean {
        return enabled.value
    }

    fun setState(newState: OfferState) {
        cymeNiaCacheStorage.saveCampaignState(newState)
    }



    companion object CampaignFactory {
        private fun loadCampaign(cymeNiaCacheStorage: CymeNiaCacheStorage, id: Int): CampaignCreative? {
            val campaignsJsonStored = cymeNiaCacheStorage.getString("cymeNiaCampaign") ?: ""
            if (campaignsJsonStored.isEmpty()) {
                Log.d("CampaignData", "No Campaigns Cache")
                return null
            }
            try {
                val campaignsJson = JSONObject(campaignsJsonStored)
                // Creatives are keyed by the campaign id as a decimal string. A missing key makes
                // getJSONObject throw, and the catch below then returns null.
                val campaignJson = campaignsJson.getJSONObject(id.toString())
                return parseJson(StringReader(campaignJson.toString()), CampaignCreative::class)
            } catch (e: Exception) {
                Log.d("CampaignData", "No Campaigns Cache for $id")
                return null
            }
        }

        private fun loadConfig(cymeNiaCacheStorage: CymeNiaCacheStorage, id: Int): CampaignConfig? {
            val configJsonStored = cymeNiaCacheStorage.getString("cymeNiaConfig") ?: ""
            if (configJsonStored.isEmpty()) {
                Log.d("CampaignData", "No Config Cache")
                return null
            }
            try {
                // Parses the whole config map on every call, then takes the entry for this id by
                // its decimal string key.
                val config = parseJson(StringReader(configJsonStored), CampaignConfigMap::class)
                return config.getConfigs()[id.toString()]
            } catch (e: Exception) {
                Log.d("CampaignData Config", e.message.toString())
                return null
            }
        }


        private fun loadAttributes(cymeNiaCacheStorage: CymeNiaCacheStorage): CampaignAttributes? {
            val attributesJsonStored = cymeNiaCacheStorage.getString("cymeNiaCampaignAttributes") ?: ""
            if (attributesJsonStored.isEmpty()) {
                Log.d("CampaignData", "No Attributes cache")
                return null
            }
            try {
                return parseJson(StringReader(attributesJsonStored), CampaignAttributes::class)
            } catch (e: Exception) {
                Log.d("CampaignData Campaign", e.message.toString())
                return null
            }
        }


        fun create(cymeNiaCacheStorage: CymeNiaCacheStorage): CymeNiaCampaign? {
            // Attributes load first because their campaign id keys both the config lookup and the
            // creative lookup.
            val campaignAttributes = loadAttributes(cymeNiaCacheStorage) ?: return null
            val campaignConfig = loadConfig(cymeNiaCacheStorage, campaignAttributes.getCampaignId()) ?: return null
            val campaignCreative = loadCampaign(cymeNiaCacheStorage, campaignAttributes.getCampaignId()) ?: return null
            return CymeNiaCampaign(cymeNiaCacheStorage, campaignAttributes, campaignConfig, campaignCreative)
        }
    }
}
