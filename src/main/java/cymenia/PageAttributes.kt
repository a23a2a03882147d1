/*
 * Every property starts null; the flags are nullable, so an unset flag stays distinguishable from
 * one set to false.
 */
package cymenia

/**
 * What a native page is, given to startLogging. Unset flags count as false; a product page needs
 * currency and price.
 */
class PageAttributes {
    var isHomePage: Boolean? = null
    var isCategoryPage: Boolean? = null
    var isProductPage: Boolean? = null
    var isWishListPage: Boolean? = null
    var isShoppingCartPage: Boolean? = null
    var isPurchaseCompletionPage: Boolean? = null
    var currency: String? = null
    var price: Float? = null
}
