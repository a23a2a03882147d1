/*
 * Puts work on the main thread through one lazily created Handler on the main Looper.
 */
package app.logging

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object ThreadUtils {

    /**
     * Runs work on the main thread. The members are this object's own, so inside a View's apply
     * block they win over the View's post and removeCallbacks.
     */
    object ThreadExecutor : Executor {
        /**
         * The handler is created on first use; the main Looper exists for the whole life of an
         * Android process.
         */
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        override fun execute(command: Runnable) {
            handler.post(command)
        }

        fun post(runnable: Runnable) {
            handler.post(runnable)
        }

        /**
         * The delay comes first here, the reverse of Handler.postDelayed.
         */
        fun postDelayed(delayMs: Long, runnable: Runnable) {
            handler.postDelayed(runnable, delayMs)
        }

        /**
         * Removes only pending posts of this same Runnable instance, so the caller must keep the
         * instance it posted.
         */
        fun cancel(runnable: Runnable) {
            handler.removeCallbacks(runnable)
        }
    }
}
