/*
 * Holds a badge corner text that only [updatePosition] can change from outside.
 */
package model

/** The screen corner a badge sits at: "topLeft" or "topRight". */
class CampaignAnchor(position: String) {
    var position: String = position
        private set

    fun updatePosition(position: String) {
        this.position = position
    }
}
