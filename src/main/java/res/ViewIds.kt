/*
 * Holds view resource ids as shared constants, so the code that inflates or builds the views and
 * the code that looks them up agree on them.
 */
package res

import cymenia.R

/** Ids of the badge layout's views, and of the views InAppView builds in code. */
object ViewIds {
    val BADGE_VIEW = R.id.aiq_badge_view
    val CLOSE_BUTTON = R.id.aiq_close_button
    val MESSAGE_VIEW = R.id.aiq_message_view
    val SECOND_MESSAGE_VIEW = R.id.aiq_second_message_view
    val MESSAGE_CLOSE_BUTTON = R.id.aiq_message_close_button
    val SECOND_MESSAGE_CLOSE_BUTTON = R.id.aiq_second_message_close_button
    val rootView = R.id.aiq_root_view
    val webView = R.id.aiq_web_view
    val closeButton = R.id.aiq_in_app_close_button
}
