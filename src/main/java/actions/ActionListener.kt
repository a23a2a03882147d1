/*
 * Every callback defaults to a no-op or to forwarding, so overriding onExpand also covers onClose,
 * and overriding onLinkAction also covers onAction.
 */
package actions

/**
 * What the in-app views report to their parent. Each member does nothing unless overridden; a badge
 * tap ([onClose]) toggles like [onExpand], and a badge action goes on as a link action.
 */
interface ActionListener {
    fun onClose() = onExpand()

    fun onAction(action: String) = onLinkAction(action)

    fun onDismiss() {}

    fun onExpand() {}

    fun onLinkAction(url: String? = null) {}
}
