/*
 * Turns a JSON string into an event with an optional id, a required event name and a payload. Any
 * exception, such as invalid JSON or a missing "event" key, is logged and gives null. The payload
 * is read first as an object, then as an array, and otherwise kept as text.
 */
package cymenia.campaign

import app.logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ServerEvent private constructor(val id: String?, val event: String, val data: Any?) {

    companion object Parser {
        // The data field may hold a JSON object, a JSON array or a plain string.
        private fun parseData(dataStr: String?): Any? {
            if (dataStr.isNullOrEmpty()) {
                return null
            }

            return try {
                JSONObject(dataStr)
            } catch (e: JSONException) {
                try {
                    JSONArray(dataStr)
                } catch (e: JSONException) {
                    dataStr
                }
            }
        }

        fun parse(argString: String): ServerEvent? =
            try {
                JSONObject(argString).let {
                    // optString returns nested data as text, or an empty string when the key is
                    // absent, which parseData turns into null.
                    ServerEvent(it.optString("id", null),
                                it.getString("event"),
                                parseData(it.optString("data")))
                }
            } catch (e: Exception) {
                Logger.error("CymeNia", e.message)
                null
            }
    }
}
