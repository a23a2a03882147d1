/*
 * Wraps a JSON object and returns a value only when it is of the requested type; equality and
 * hashing use the object's JSON text.
 */
package cymenia.campaign

import org.json.JSONException
import org.json.JSONObject

/**
 * The "variables" object of a campaign's config, read by key and expected type.
 */
class CampaignVariables(private val variables: JSONObject) {
    /**
     * Throws JSONException when the key is missing or its value is not a [type].
     */
    fun <T> get(key: String, type: Class<T>): T {
        val value = variables.get(key)
        // The check is on the parsed type, so a JSON 3 requested as Double fails, because org.json
        // holds it as an Integer.
        if (!type.isInstance(value)) throw JSONException("$key is not a ${type.simpleName}: $value")
        return type.cast(value)
    }

    override fun equals(other: Any?): Boolean =
        other is CampaignVariables && variables.toString() == other.variables.toString()

    override fun hashCode(): Int = variables.toString().hashCode()

    override fun toString(): String = variables.toString()
}
