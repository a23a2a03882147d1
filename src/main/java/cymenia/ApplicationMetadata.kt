package cymenia

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class ApplicationMetadata {
    private val dataCollectionKey: String = "apr_data_collection"
    private val serverUrlKey: String = "cymenia_server_url"
    private val applicationInfo: ApplicationInfo

    constructor(application: Application) {
        applicationInfo = application
            .packageManager
            .getApplicationInfo(
                application.packageName,
                PackageManager.GET_META_DATA
            )
    }

    /**
     * Defaults to enabled when the manifest has no metadata bundle or no apr_data_collection
     * entry.
     */
    val isDataCollectionEnabled: Boolean
        get() = applicationInfo.metaData?.getBoolean(dataCollectionKey, true) ?: true

    /**
     * A base URL, such as a local stand-in's, that takes the place of the SDK's servers; null when
     * the manifest names none, and the SDK's own URLs stay.
     */
    val serverUrl: String?
        get() = applicationInfo.metaData?.getString(serverUrlKey)
}
