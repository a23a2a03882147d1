/*
 * Visibility values logged by BehaviorLogger, written as lowercase names.
 */
package cymenia

import java.util.Locale

internal enum class VisibilityState {
    VISIBLE,
    HIDDEN;

    override fun toString(): String = super.toString().lowercase(Locale.ROOT)
}
