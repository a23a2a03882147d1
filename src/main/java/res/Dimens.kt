/*
 * Gathers the in-app views' dimension resource ids in one place. Each value is an R id, not a
 * size. It has to be resolved through Resources, e.g. getDimensionPixelSize, before it can be used
 * as a measurement.
 */
package res

import cymenia.R

/** The in-app views' dimensions (values/aiq_dimens.xml). */
object Dimens {
    val padding = R.dimen.aiq_padding
    val edgeMargin = R.dimen.aiq_edge_margin
    val badgeSize = R.dimen.aiq_badge_size
    val cornerRadius = R.dimen.aiq_corner_radius
    val messageSize = R.dimen.aiq_message_size
    val messageHeight = R.dimen.aiq_message_height
    val iconSize = R.dimen.aiq_icon_size
    val bottomMargin = R.dimen.aiq_bottom_margin
    val closeSize = R.dimen.aiq_close_size
    val messageGap = R.dimen.aiq_message_gap
    val closeMargin = R.dimen.aiq_close_margin
    val horizontalPadding = R.dimen.aiq_horizontal_padding
    val arrowBase = R.dimen.aiq_arrow_base
    val arrowSize = R.dimen.aiq_arrow_size
    val textSize = R.dimen.aiq_text_size
    val webViewMargin = R.dimen.aiq_web_view_margin
    val closeButtonOffset = R.dimen.aiq_close_button_offset
}
