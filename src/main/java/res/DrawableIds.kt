/*
 * Collects the drawable resource ids the in-app views use, so code refers to them by role.
 */
package res

import cymenia.R

/** The in-app views' drawables. The two close images are bitmaps: CloseButton reads them as such. */
object DrawableIds {
    val CLOSE = R.drawable.aiq_close
    val CLOSE_BG = R.drawable.aiq_close_bg

    /** The drop target that removes a dragged badge. */
    val deleteIcon = R.drawable.aiq_delete
}
