/*
 * Returns an Activity's window directly, or a Fragment's window through its host activity, and
 * rejects any other receiver.
 */
package app.util

import android.app.Activity
import android.app.Fragment
import android.view.Window

fun Any.findWindow(): Window {
    return when (this) {
        is Activity -> this.window
        is Fragment -> this.activity.window
        else -> throw IllegalArgumentException("Unknown context type! " + this.javaClass.simpleName)
    }
}
