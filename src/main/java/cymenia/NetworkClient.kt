package cymenia

import android.content.Context

class NetworkClient(
    private val requestQueue: t1.o_2,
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
                    val requestQueue = u1.o_2.a(
                        context.applicationContext
                    )
                    // Checked again inside the lock, so racing callers build only one client.
                    instance ?: NetworkClient(requestQueue).also {
                        instance = it
                    }
                }
    }

    fun <T> addRequest(req: t1.n_2<T>) {
        requestQueue.a(req)
    }
}
