/*
 * Adds one optional no-op callback on top of ActionListener.
 */
package actions

/** An [ActionListener] that is also told when the user closes a campaign for good. */
interface CustomActionListener : ActionListener {
    fun onPermanentClose() {}
}
