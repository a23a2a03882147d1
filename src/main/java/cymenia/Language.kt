/*
 * Languages that can be picked: English, Japanese or UNIVERSAL.
 */
package cymenia

enum class Language {
    ENGLISH,
    JAPANESE,
    UNIVERSAL;

    companion object
}
