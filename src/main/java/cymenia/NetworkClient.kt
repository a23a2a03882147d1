package cymenia

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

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

    /**
     * Adds the request, then waits at most timeoutMs until the network has sent it or given up.
     * The network thread reports it, so the wait holds on any thread, the main one included.
     */
    fun <T> addRequestAndWait(req: Request<T>, timeoutMs: Long) {
        val done = CountDownLatch(1)
        val listener = RequestQueue.RequestEventListener { request, event ->
            if (request === req && event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                done.countDown()
            }
        }
        requestQueue.addRequestEventListener(listener)
        requestQueue.add(req)
        done.await(timeoutMs, TimeUnit.MILLISECONDS)
        requestQueue.removeRequestEventListener(listener)
    }
}
