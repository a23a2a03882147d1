/*
 * Handles enqueued intents on the JobIntentService worker, passing the message JSON to PushHandler
 * only for the "QG" action. enqueueWork remembers the application context so that cancelAll can
 * later reach the scheduler or the service.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.JobIntentService

/**
 * Shows a push that the SDK sends itself, such as the exit push: an intent with the action "QG"
 * and the push JSON in the extra "message".
 */
class NotificationJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        if (intent.action == ACTION) {
            intent.getStringExtra(EXTRA_MESSAGE)?.let { PushHandler(this).handlePayloadString(it) }
        }
    }

    companion object {
        const val ACTION = "QG"
        const val EXTRA_MESSAGE = "message"
        /**
         * Shared by enqueueWork and cancelAll; JobIntentService expects the same id for all work
         * of one class.
         */
        private const val JOB_ID = 0x41510001

        @Volatile
        private var appContext: Context? = null

        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            appContext = context.applicationContext
            JobIntentService.enqueueWork(context, NotificationJobIntentService::class.java, JOB_ID, intent)
        }

        /** Drops the work enqueued and not yet done. */
        @JvmStatic
        fun cancelAll() {
            // Does nothing until enqueueWork has run in this process.
            val context = appContext ?: return
            // From Android O, work runs as scheduled jobs under JOB_ID; before that it runs in a
            // started service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(JOB_ID)
            } else {
                context.stopService(Intent(context, NotificationJobIntentService::class.java))
            }
        }
    }
}
