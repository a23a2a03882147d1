/*
 * The two user actions the host app can report to the SDK.
 */
package cymenia

/**
 * The user actions that the host app reports through CymeNia.log(Action).
 */
enum class Action {
    DidAddToCart,
    DidRedeemCoupon
}
