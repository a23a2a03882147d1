/*
 * Two widget positions whose toString gives Custom and left_bottom; CustomPosition coordinates are
 * fixed at 0f.
 */
package cymenia

sealed class WidgetPosition {
    object LeftBottomPosition : WidgetPosition()

    class CustomPosition protected constructor() : WidgetPosition() {
        val x: Float = 0f
        val y: Float = 0f
    }

    override fun toString(): String {
        return if (this is CustomPosition) "Custom" else "left_bottom"
    }

    companion object
}
