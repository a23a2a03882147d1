/*
 * Holds one purchase as nullable properties, so any field absent from the input stays null.
 */
package cymenia.campaign

import app.json.JsonName

/**
 * A completed purchase, given to CymeNia.log(Conversion) or read from the page's JSON.
 */
class Conversion {
    var id: String? = null
    var name: String? = null
    /**
     * JsonName maps these properties to the snake_case keys in the JSON.
     */
    @JsonName("coupon_codes")
    var couponCodes: List<String>? = null
    @JsonName("item_count")
    var itemCount: Int? = null
    var price: Double? = null
    var currency: String? = null
    var items: List<Item>? = null

    /** One bought item. */
    class Item {
        var id: String? = null
        var name: String? = null
        var url: String? = null
        var price: Double? = null
        var count: Int? = null
    }
}
