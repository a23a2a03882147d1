package cymenia

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class ApplicationMetadata {
    private val dataCollectionKey: String = "apr_data_collection"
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
}
