/*
 * Page types: nine fixed singleton objects plus CustomPageType for any other name. fromString and
 * toString convert between a type and its lower-case class name or custom string.
 */
package cymenia

sealed class PageType {
    companion object {
        // Matches the lower-case class name of a page type object; anything else becomes a custom type.
        fun fromString(typeString: String): PageType =
            PageType::class.sealedSubclasses.find {
                // "shoppingcart" gives ShoppingCart, while "ShoppingCart" becomes
                // CustomPageType("ShoppingCart").
                it.objectInstance?.toString() == typeString
            }?.objectInstance ?: CustomPageType(typeString)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // Two CustomPageType values are equal when their strings match, but a CustomPageType never
        // equals a fixed object, since the classes differ.
        return toString() == other.toString()
    }

    override fun toString(): String =
        when (this) {
            is CustomPageType -> this.type
            else -> javaClass.simpleName.lowercase()
        }

    object PrimaryPageType : PageType()
    object SecondaryPageType : PageType()
    object TertiaryPageType : PageType()
    object Other : PageType()
    object Category : PageType()
    object Product : PageType()
    object WishList : PageType()
    object ShoppingCart : PageType()
    object PurchaseCompletion : PageType()
    class CustomPageType(val type: String) : PageType()
}
