/*
 * Acts as an uncaught exception handler that reports only crashes whose stack trace contains a
 * frame from the SDK's own classes. For those, it builds a nested JSON error item with the trace,
 * app and device details and the cached ids, then posts it through the NetworkClient and blocks
 * until the send ends or the timeout passes. The crash is then always handed to the handler that
 * was the default when this object was constructed, so the object must be created before it is set
 * as the default, or it would capture itself.
 */
package cymenia

import android.app.Application
import android.os.Build
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

internal class CrashReporter
    (
    private val application: Application,
    private val apiKey: String,
    private val cacheStorage: CymeNiaCacheStorage,
    private val requestManager: NetworkClient,
    private val serverUrl: String? = null
) : Thread.UncaughtExceptionHandler {
    // Read once at construction; uncaughtException forwards every crash here as its last step.
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    private fun sendReport(stackTrace: String) {
        try {
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            // The epoch time in whole seconds, so 12345 ms becomes 12, and it is sent as a string.
            val timestamp = System.currentTimeMillis() / 1000

            val jsonRequest = JSONObject()
            jsonRequest.put("access_token", accessToken)

            val dataField = JSONObject()
            dataField.put("environment", "release")

            val bodyField = JSONObject()

            val messageBodyField = JSONObject()
            messageBodyField.put("body", stackTrace)

            bodyField.put("message", messageBodyField)
            bodyField.put("level", "error")
            bodyField.put("timestamp", timestamp.toString())
            bodyField.put("code_version", packageInfo.versionCode)
            bodyField.put("platform", "android")
            bodyField.put("language", "java")
            bodyField.put("context", "refer_to_the_message")

            val clientField = JSONObject()
            clientField.put("model", Build.MANUFACTURER + " " + Build.MODEL)
            clientField.put("os_version", Build.VERSION.SDK_INT.toString())
            clientField.put("app_version", packageInfo.versionName)
            clientField.put("identifier", application.packageName)
            clientField.put("build_number", Build.VERSION.RELEASE)

            bodyField.put("client", clientField)

            val customField = JSONObject()
            customField.put("apikey", apiKey)
            // These ids are read from the cache at crash time, not when the reporter is created.
            customField.put("uuid", cacheStorage.getString("cymeNiaUuid"))
            customField.put("usid", cacheStorage.getString("cymeNiaUsid"))

            bodyField.put("custom", customField)

            dataField.put("body", bodyField)
            jsonRequest.put("data", dataField)

            // Sent before the crash is passed on, as the default handler ends the process.
            requestManager.addRequestAndWait(
                JsonObjectRequest(
                    Request.Method.POST,
                    "${serverUrl ?: "https://api.rollbar.com"}/api/1/item/",
                    jsonRequest,
                    Response.Listener<JSONObject> { response -> onSendSucceeded(response) },
                    Response.ErrorListener { error -> onSendFailed(error) }
                ),
                sendTimeoutMs
            )
        } catch (exception: Exception) {
            // Any failure in the package lookup, the JSON building or the send is only printed, so
            // uncaughtException still goes on to the default handler.
            exception.printStackTrace()
        }
    }

    // Both listeners only log, and the result of the send has no effect on how the crash is
    // handled.
    private fun onSendSucceeded(response: JSONObject) {
        Log.w("AID", "Send exception succeeded!")
    }

    private fun onSendFailed(error: VolleyError) {
        Log.e("AID", "Send exception failed!", error)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // The trace holds one frame per line, so sdkFrame can test each line. For example, "  at
        // cymenia.Foo.run(Foo.kt:3)" matches, while "at com.minevel.CymeNiaX.run" does not,
        // because CymeNia must be followed by . or $.
        val stackTrace = Log.getStackTraceString(throwable)

        // Report if the exception was caused by our SDK: a frame of one of its own classes
        if (sdkFrame.containsMatchIn(stackTrace)) {
            sendReport(stackTrace)
        }
        // This runs once the report is sent, or has failed or taken 5 s, so the normal crash
        // handling still happens.
        defaultHandler.uncaughtException(thread, throwable)
    }

    companion object {
        private const val accessToken = ""

        // The longest a crash waits for its report to be sent.
        private const val sendTimeoutMs = 5000L

        // A stack frame of the SDK's classes: com.minevel.CymeNia and the cymenia packages.
        private val sdkFrame = Regex("""^\s*at (com\.minevel\.CymeNia[.$]|com\.minevel\.cymenia\.|cymenia\.)""", RegexOption.MULTILINE)
    }
}
