/*
 * Lists the campaign templates, each paired with the text identifier it is known by.
 */
package cymenia.campaign

enum class TemplateType(val value: String) {
    STANDARD("timesale_ver5_app"),
    ONE_STEP("bannar_and_link_app"),
    UNKNOWN("");

    /**
     * Extensions declared on this empty companion are callable as TemplateType.name(...).
     */
    companion object
}
