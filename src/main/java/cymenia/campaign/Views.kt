/*
 * Holds three view strings; offer and repop default to empty, and present defaults to null.
 */
package cymenia.campaign

data class Views(val offer: String = "",
                 val present: String? = null,
                 val repop: String = "")
