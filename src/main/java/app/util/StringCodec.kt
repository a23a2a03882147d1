/*
 * Encodes a string's UTF-8 bytes as single-line Base64, and backslash-escapes quotes, backslashes
 * and newlines.
 */
package app.util

import android.util.Base64

fun String.encodeBase64(): String {
    return Base64.encodeToString(this.toByteArray(), Base64.NO_WRAP)
}

fun String.escapeString(): String {
    val result = StringBuilder()
    // Only these four characters are escaped, so \r and \t pass through unchanged.
    for (c in this.toCharArray()) {
        when (c) {
            '\'' -> result.append("\\'")
            '\"' -> result.append("\\\"")
            '\\' -> result.append("\\\\")
            '\n' -> result.append("\\n")
            else -> result.append(c)
        }
    }
    return result.toString()
}
