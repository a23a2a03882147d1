package cymenia.campaign

enum class PageType(val value: String) {
    STANDARD("timesale_ver5_app"),
    ONE_STEP("bannar_and_link_app"),
    UNKNOWN("");

    /**
     * Extensions declared on this empty companion are callable as PageType.name(...).
     */
    companion object
}
