/*
 * Reads the system display density once, on first use, and converts dp to rounded pixels.
 */
package app.util

import android.content.res.Resources
import kotlin.math.roundToInt

private val densityLazy = lazy { Resources.getSystem().displayMetrics.density }

fun getDensity(): Float {
    return densityLazy.value
}

/**
 * Convert dp value to px value.
 */
fun dpToPx(dp: Int): Int {
    // For example, 3 dp at density 1.5 gives 4.5, which rounds to 5.
    return (dp * getDensity()).roundToInt()
}
