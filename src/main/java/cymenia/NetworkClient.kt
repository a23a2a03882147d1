package cymenia

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class NetworkClient(
    private val requestQueue: RequestQueue,
) {
    companion object {
        /**
         * Volatile so that a thread skipping the lock sees the fully built instance.
         */
        @Volatile
        private var instance: NetworkClient? = null

        fun obtain(context: Context) =
            instance
                ?: synchronized(this) {
                    // Uses the application context, so the singleton never holds an activity.
                    val requestQueue = Volley.newRequestQueue(
                        context.applicationContext
                    )
                    // Checked again inside the lock, so racing callers build only one client.
                    instance ?: NetworkClient(requestQueue).also {
                        instance = it
                    }
                }
    }

    fun <T> addRequest(req: Request<T>) {
        requestQueue.add(req)
    }
}
