package cymenia.campaign

import app.json.JsonSerialize
import app.json.ValueSerializer
import cymenia.PageType
import org.json.JSONObject

data class InitData(
    var uuid: String?,
    var usid: String?,
    var sid: String? = null,
    @JsonSerialize(PageTypeNames::class)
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
                    pageTypes.add(PageType.fromString(get(i).toString()))
                }
            }

            // Missing strings become empty and the login flag false; missing prices are null, as
            // NaN cannot be written in the INIT JSON.
            return InitData(json.optString("uuid"),
                            json.optString("usid"),
                            json.optString("sid"),
                            pageTypes,
                            json.optBoolean("is_login"),
                            json.optDouble("item_price").takeUnless { it.isNaN() }?.toFloat(),
                            json.optDouble("cart_price").takeUnless { it.isNaN() }?.toFloat(),
                            json.optString("url"))
        }
    }
}

/** Writes page types by their names; the objects themselves have no properties to write. */
internal object PageTypeNames : ValueSerializer<List<PageType>> {
    override fun serialize(value: List<PageType>): Any = value.map { it.toString() }
}
