package cymenia.campaign

/**
 * Campaign attributes are decoded from the "cymeNiaCampaignAttributes" cache entry. Equality and
 * hash cover every field, including the unused ones.
 */
class CampaignAttributes {
    private var elementId: Int = 0
    private var campaignId: Int = 0
    private var couponCode: String? = null
    private var isControl: Boolean? = null
    private var receivedSid: String? = null
    private var policyId: Int? = null
    private var cronTime: Long = 0L
    private var configurationType: String? = null
    private var scoreThreshold: Double? = null
    private var phase: String? = null
    private var incentiveType: String? = null
    private var incentiveId: Int? = null
    private var segmentId: Int? = null
    private var isInformationCampaign: Boolean = false
    private var campaignArmId: Int? = null
    private var campaignArmMeta: Any? = null
    private var modelName: String? = null
    /**
     * Never set in the shown code, so equals, hashCode and toString throw
     * UninitializedPropertyAccessException until a decoder fills it.
     */
    private lateinit var triggers: List<String>
    fun getElementId(): Int {
        return this.elementId
    }

    fun getCampaignId(): Int {
        return this.campaignId
    }

    fun setIsControl(isControl: Boolean?) {
        this.isControl = isControl
    }

    fun setReceivedSid(receivedSid: String?) {
        this.receivedSid = receivedSid
    }

    /**
     * Compares all seventeen fields in declaration order. It must stay in step with hashCode so
     * equal objects hash alike.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is CampaignAttributes) {
            return false
        }
        if (this.elementId != obj.elementId) {
            return false
        }
        if (this.campaignId != obj.campaignId) {
            return false
        }
        if (this.couponCode != obj.couponCode) {
            return false
        }
        if (this.isControl != obj.isControl) {
            return false
        }
        if (this.receivedSid != obj.receivedSid) {
            return false
        }
        if (this.policyId != obj.policyId) {
            return false
        }
        if (this.cronTime != obj.cronTime) {
            return false
        }
        if (this.configurationType != obj.configurationType) {
            return false
        }
        if (this.scoreThreshold != obj.scoreThreshold) {
            return false
        }
        if (this.phase != obj.phase) {
            return false
        }
        if (this.incentiveType != obj.incentiveType) {
            return false
        }
        if (this.incentiveId != obj.incentiveId) {
            return false
        }
        if (this.segmentId != obj.segmentId) {
            return false
        }
        if (this.isInformationCampaign != obj.isInformationCampaign) {
            return false
        }
        if (this.campaignArmId != obj.campaignArmId) {
            return false
        }
        if (this.campaignArmMeta != obj.campaignArmMeta) {
            return false
        }
        return if (this.modelName != obj.modelName) {
            false
        } else this.triggers == obj.triggers
    }

    /**
     * Folds each field with multiplier 31, in the same order equals checks them. A null field adds
     * 0.
     */
    override fun hashCode(): Int {
        var iHashCode = ((this.elementId * 31) + this.campaignId) * 31
        val str = this.couponCode
        var iHashCode2 = 0
        val iHashCode3 = ((iHashCode + (str?.hashCode() ?: 0)) * 31) + (this.isControl?.hashCode() ?: 0)
        val str2 = this.receivedSid
        val iHashCode4 = (((iHashCode3 * 31) + (str2?.hashCode() ?: 0)) * 31) + (this.policyId?.hashCode() ?: 0)
        val j = this.cronTime
        // Mixes both halves of the Long into an Int. For example, cronTime = 1L shl 32 gives (2^32
        // xor 1).toInt() = 1.
        val iHashCode5 = ((iHashCode4 * 31) + ((j xor (j ushr 32)).toInt())) * 31
        val str3 = this.configurationType
        val iHashCode6 = (((iHashCode5 + (str3?.hashCode() ?: 0)) * 31) + (this.scoreThreshold?.hashCode() ?: 0)) * 31
        val str4 = this.phase
        val iHashCode7 = ((iHashCode6 + (str4?.hashCode() ?: 0)) * 31) + (this.incentiveType?.hashCode() ?: 0)
        val num = this.incentiveId
        val iHashCode8 = ((iHashCode7 * 31) + (num?.hashCode() ?: 0)) * 31
        val num2 = this.segmentId
        if (num2 != null) {
            iHashCode2 = num2.hashCode()
        }
        // A true isInformationCampaign adds 1 and false adds 0, so a flipped flag alone changes
        // the hash.
        val iHashCode9 = ((((((iHashCode8 + iHashCode2) * 31) + if (this.isInformationCampaign) 1 else 0) * 31) + (this.campaignArmId?.hashCode() ?: 0)) * 31) + (this.campaignArmMeta?.hashCode() ?: 0)
        val str5 = this.modelName
        return ((((iHashCode9 * 31) + (str5?.hashCode() ?: 0)) * 31) + this.triggers.hashCode()
                )
    }

    /**
     * Prints every field. Calling it before triggers is set throws.
     */
    override fun toString(): String {
        return "CampaignAttributes(elementId=" +
                this.elementId +
                ", campaignId=" +
                this.campaignId +
                ", couponCode=" +
                this.couponCode +
                ", isControl=" +
                this.isControl +
                ", receivedSid=" +
                this.receivedSid +
                ", policyId=" +
                this.policyId +
                ", cronTime=" +
                this.cronTime +
                ", configurationType=" +
                this.configurationType +
                ", scoreThreshold=" +
                this.scoreThreshold +
                ", phase=" +
                this.phase +
                ", incentiveType=" +
                this.incentiveType +
                ", incentiveId=" +
                this.incentiveId +
                ", segmentId=" +
                this.segmentId +
                ", isInformationCampaign=" +
                this.isInformationCampaign +
                ", campaignArmId=" +
                this.campaignArmId +
                ", campaignArmMeta=" +
                this.campaignArmMeta +
                ", modelName=" +
                this.modelName +
                ", triggers=" +
                this.triggers +
                ")"
    }
}
