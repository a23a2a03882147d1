package cymenia.campaign

import cymenia.PageType
import org.json.JSONObject

data class InitData(
    var uuid: String?,
    var usid: String?,
    var sid: String? = null,
    val pageTypes: ArrayList<PageType>,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?,
    val url: String? = null,
    val sdkVersion: String = "7.26.0",
    val userAgent: UserAgent = UserAgent(),
    val supportStatus: String = "full",
    val device: String = "app"

) {
    companion object Parser {
        fun parse(initDataString: String): InitData {
            val json = JSONObject(initDataString)
            // A missing "page_types" key leaves the list empty.
            val jsonArr = json.optJSONArray("page_types")
            val pageTypes = arrayListOf<PageType>()
            jsonArr?.apply {
                for (i in 0 until length()) {
                    pageTypes.add(PageType.parse(get(i).toString()))
                }
            }

            // Missing keys never produce null: strings become empty, the login flag false, and
            // prices Float.NaN.
            return InitData(json.optString("uuid"),
                            json.optString("usid"),
                            json.optString("sid"),
                            pageTypes,
                            json.optBoolean("is_login"),
                            json.optDouble("item_price").toFloat(),
                            json.optDouble("cart_price").toFloat(),
                            json.optString("url"))
        }
    }
}
