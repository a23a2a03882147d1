/*
 * Holds the layout resource id that is inflated for a badge.
 */
package res

import cymenia.R

object LayoutIds {
    /** The badge, its close button and the two tooltip messages with theirs, merged into a DraggableView. */
    val INFLATABLE_BADGE = R.layout.aiq_inflatable_badge
}
