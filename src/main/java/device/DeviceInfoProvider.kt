/*
 * Collects OS, device, app and locale details into one JSON object, read fresh on each toJson
 * call.
 */
package device

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/** The device and app details the SDK reports about its user. */
class DeviceInfoProvider(context: Context) {
    /**
     * Only the application context is kept, so the provider holds no activity.
     */
    private val context = context.applicationContext

    fun toJson(): JSONObject {
        // Any failure to read the version gives null. org.json's put removes a key whose value is
        // null, so appVersion is then left out.
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        return JSONObject()
            .put("os", "android")
            .put("osVersion", Build.VERSION.RELEASE)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("packageName", context.packageName)
            .put("appVersion", appVersion)
            .put("locale", Locale.getDefault().toString())
            .put("timeZone", TimeZone.getDefault().id)
    }
}
