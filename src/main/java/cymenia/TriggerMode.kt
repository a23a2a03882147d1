/*
 * Trigger kinds; toString gives lower-case names like "touch_event".
 */
package cymenia

enum class TriggerMode {
    SCROLL,
    VISIBILITY,
    TOUCH_EVENT;

    override fun toString(): String = super.toString().lowercase()
}
