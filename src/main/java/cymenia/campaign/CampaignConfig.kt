/*
 * Holds one campaign's settings: the control percentage used for sampling, the template type that
 * selects a navigation strategy, extra CSS and a variables object. equals compares all six fields,
 * while hashCode uses four of them, which still gives equal objects equal hashes.
 */
package cymenia.campaign

/**
 * Per-campaign settings, looked up in the "cymeNiaConfig" map by campaign id.
 */
class CampaignConfig {
    /**
     * Read as the number of buckets out of 100 that fall inside the campaign. A value of 0
     * disables the campaign before any bucket is drawn.
     */
    private var campaignControlPercent: Int = 0
    private var campaignId: Int = 0
    private var elementId: Int = 0
    private var customCss: String? = null
    /**
     * lateinit with no setter here, so getTemplateType, equals, hashCode and toString throw
     * UninitializedPropertyAccessException until it is decoded.
     */
    private lateinit var templateType: TemplateType

    private val variables: CampaignVariables? = null

    fun getCampaignControlPercent(): Int {
        return campaignControlPercent
    }

    fun getCampaignId(): Int {
        return campaignId
    }

    fun getCustomCss(): String? {
        return customCss
    }

    fun getTemplateType(): TemplateType {
        return templateType
    }

    fun getVariables(): CampaignVariables? {
        return variables
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is CampaignConfig) {
            return false
        }
        if (this.campaignControlPercent != obj.campaignControlPercent) {
            return false
        }
        if (this.campaignId != obj.campaignId) {
            return false
        }
        if (this.elementId != obj.elementId) {
            return false
        }
        if (this.customCss != obj.customCss) {
            return false
        }
        // templateType is compared by reference, and variables by its own equals.
        return if (this.templateType !== obj.templateType) {
            false
        } else this.variables == obj.variables
    }

    override fun hashCode(): Int {
        // elementId and customCss are left out of the hash, which can only add collisions and
        // keeps the equals contract.
        val hash = ((this.campaignControlPercent * 31) + this.campaignId) * 31
        return ((hash + this.templateType.hashCode()) * 31) + (this.variables?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "CampaignConfig(campaignControlPercent=" +
                this.campaignControlPercent +
                ", campaignId=" +
                this.campaignId +
                ", elementId=" +
                this.elementId +
                ", customCss=" +
                this.customCss +
                ", templateType=" +
                this.templateType +
                ", variables=" +
                this.variables +
                ")"
    }
}
