/*
 * Parses the remote config reply into five nullable texts while keeping the whole reply for its
 * other keys.
 */
package remoteconfig

import org.json.JSONObject

/**
 * The remote config reply: {"values": {"one", "two", "three", "four", "five"}, ...}. The third value
 * is the recommendation URL; the others are opaque strings the SDK stores. [json] is the whole reply,
 * for the flags beside the values.
 */
class RemoteConfig(val values: Values, val json: JSONObject) {

    class Values(val one: String?, val two: String?, val three: String?, val four: String?, val five: String?)

    companion object {
        /** Throws JSONException when "values" is missing. */
        @JvmStatic
        fun fromJson(json: JSONObject): RemoteConfig {
            val v = json.getJSONObject("values")
            // isNull covers both a missing key and JSON null, so either gives null instead of
            // throwing.
            fun value(key: String) = if (v.isNull(key)) null else v.getString(key)
            return RemoteConfig(Values(value("one"), value("two"), value("three"), value("four"), value("five")), json)
        }
    }
}
