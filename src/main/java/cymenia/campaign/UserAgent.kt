/*
 * Describes the running device and its OS, with defaults taken from the platform's Build values:
 * the model, the brand, and the SDK level as text.
 */
package cymenia.campaign

import android.os.Build

data class UserAgent(val device: Device = Device(),
                     val os: Environment = Environment()) {
    data class Device(
        val type: String = "mobile",
        val model: String = Build.MODEL,
        val vendor: String = Build.BRAND
    )

    data class Environment(
        val version: String = Build.VERSION.SDK_INT.toString(),
        val name: String = "Android"
    )
}
