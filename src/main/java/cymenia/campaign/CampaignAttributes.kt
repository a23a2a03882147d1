/*
 * Holds a campaign's decoded attributes as private mutable fields with value semantics. Only
 * elementId and campaignId can be read from outside, and only isControl and receivedSid can be
 * written. The other fields get their values when parseJson decodes the cached entry. equals,
 * hashCode and toString walk the same fields in declaration order, and all three need triggers to
 * be set already.
 */
package cymenia.campaign

/**
 * Campaign attributes are decoded from the "cymeNiaCampaignAttributes" cache entry. Equality and
 * hash cover every field, including the unused ones.
 */
class CampaignAttributes {
    private var elementId: Int = 0
    private var campaignId: Int = 0
    private var couponCode: String? = null
    /**
     * Nullable, so null, false and true are three distinct values for equals and hashCode, and
     * setIsControl can put it back to null.
     */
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
    /**
     * Typed Any?, so equals and hashCode defer to the runtime type of whatever value was decoded
     * into it.
     */
    private var campaignArmMeta: Any? = null
    private var modelName: String? = null
    /**
     * Nothing in the SDK sets it, so equals, hashCode and toString throw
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
     * Compares all eighteen fields in declaration order. It must stay in step with hashCode so
     * equal objects hash alike.
     */
    override fun equals(obj: Any?): Boolean {
        // When both references are the same object, this returns before any field is compared.
        if (this === obj) {
            return true
        }
        // After this check obj is smart cast, so the comparisons below can read its private fields
        // directly.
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
        // The last two comparisons are folded into one expression. modelName is checked first,
        // then triggers, whose List equality needs the same elements in the same order.
        return if (this.modelName != obj.modelName) {
            false
        } else this.triggers == obj.triggers
    }

    override fun hashCode(): Int {
        // Uses the standard 31-multiplier fold over exactly the fields equals compares. At each
        // step the running hash is multiplied by 31 and the next field's hash is added, with 0
        // standing for a null field.
        var hash = ((this.elementId * 31) + this.campaignId) * 31
        hash = ((hash + (this.couponCode?.hashCode() ?: 0)) * 31) + (this.isControl?.hashCode() ?: 0)
        hash = (((hash * 31) + (this.receivedSid?.hashCode() ?: 0)) * 31) + (this.policyId?.hashCode() ?: 0)
        val cronTime = this.cronTime
        // cronTime is folded as its upper half xor its lower half. For cronTime 4294967301 the
        // upper half is 1 and the lower half is 5, and 5 xor 1 gives 4.
        hash = ((hash * 31) + ((cronTime xor (cronTime ushr 32)).toInt())) * 31
        hash = (((hash + (this.configurationType?.hashCode() ?: 0)) * 31) + (this.scoreThreshold?.hashCode() ?: 0)) * 31
        hash = ((hash + (this.phase?.hashCode() ?: 0)) * 31) + (this.incentiveType?.hashCode() ?: 0)
        hash = ((hash * 31) + (this.incentiveId?.hashCode() ?: 0)) * 31
        // isInformationCampaign adds 1 or 0 directly. The nesting still puts exactly one multiply
        // by 31 between each pair of fields.
        hash = ((((((hash + (this.segmentId?.hashCode() ?: 0)) * 31) + if (this.isInformationCampaign) 1 else 0) * 31) + (this.campaignArmId?.hashCode() ?: 0)) * 31) + (this.campaignArmMeta?.hashCode() ?: 0)
        // Int overflow in the multiplications wraps silently, which only scrambles the hash
        // further.
        return ((((hash * 31) + (this.modelName?.hashCode() ?: 0)) * 31) + this.triggers.hashCode()
                )
    }

    override fun toString(): String {
        // Concatenation prints null fields as the text null and calls toString on campaignArmMeta
        // and triggers.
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
