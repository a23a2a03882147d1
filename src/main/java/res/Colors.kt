/*
 * Gathers the tooltip's colour resource ids in one place for the code that draws it.
 */
package res

import cymenia.R

/** The tooltip's colours (values/aiq_colors.xml). */
object Colors {
    val textColor = R.color.aiq_text
    val fillColor = R.color.aiq_fill
    val shadowColor = R.color.aiq_shadow
}
