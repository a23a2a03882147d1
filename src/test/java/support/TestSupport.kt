/*
 * Gives the tests access to what they cannot call directly: the messages the local servers
 * recorded, fields by reflection, the badges and scripts the SDK put on screen, a polling wait
 * that keeps the main looper running, and a job runner. runJobs depends on the WorkQueue shadow
 * having recorded every enqueued work item. It takes those items, plays the framework's side of
 * the job, and returns once the service has dequeued them all.
 */
package support

import android.app.Activity
import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import app.json.getJsonObjectList
import cymenia.badge.BadgeView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.lang.reflect.Proxy
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue

/** The address of the stand-ins of stubs/, on the port stubs/with-stubs.sh starts them on. */
val STUBS_URL = "http://127.0.0.1:${System.getenv("CYMENIA_STUBS_PORT") ?: "8731"}"

/**
 * What a stand-in has received so far, oldest first, at [path] in its `/_received` list:
 * ("socket"), ("backend"), ("crash"), or ("aiqua", route).
 */
fun received(vararg path: String): List<JSONObject> {
    // Each name but the last picks an object; the last, an array, which may be missing.
    var node = JSONObject(URL("$STUBS_URL/_received").readText())
    // For ("aiqua", route), this steps into the aiqua object and then reads route's array.
    for (name in path.dropLast(1)) {
        node = node.getJSONObject(name)
    }
    return node.getJsonObjectList(path.last())
}

/**
 * Sees only fields declared by the object's own class, not those of its superclasses. The cast is
 * unchecked, so a wrong T shows up as a ClassCastException where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T =
    javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

/** CymeNia's badges among the children of the activity's content view. */
internal fun Activity.badges(): List<BadgeView> =
    findViewById<ViewGroup>(android.R.id.content).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        .filterIsInstance<BadgeView>()

/** The script the SDK last ran in the page. */
fun WebView.dispatched() =
    String(Base64.decode((shadowOf(this).lastLoadedUrl ?: "").substringAfter("atob('").substringBefore("')"), Base64.DEFAULT))

/** Runs the main looper until [done] holds, for at most [ms]. */
fun waitFor(ms: Long = 5000, done: () -> Boolean): Boolean {
    // Each turn pumps the main looper, then sleeps 20 ms so that work off the main thread, such as
    // network replies, can progress. With a condition that never holds, this serves as a timed
    // pump that returns false.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline, so a result that landed during the final sleep still
    // counts.
    return done()
}

/** JobScheduler's shadow keeping the enqueued work, as the framework's queue does. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkQueue : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    /**
     * Lets Robolectric's shadow schedule the job as usual, then keeps the work item for runJobs.
     */
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int = super.enqueue(job, work).also { queue.add(work) }

    companion object {
        /**
         * Shared by every scheduler instance and every test; runJobs empties it on each run.
         */
        val queue = ArrayList<JobWorkItem>()
    }
}

/**
 * Runs the pending job as the framework does: binds the service it names and starts the job, which
 * dequeues the work; returns that service's class name. Needs the [WorkQueue] shadow.
 */
fun runJobs(context: Context): String {
    val scheduler = context.getSystemService(JobScheduler::class.java)
    // single() fails unless exactly one job is pending.
    val job = scheduler.allPendingJobs.single()
    // Moves the recorded work into a thread-safe queue and clears the shared list, so a later run
    // sees only new work.
    val work = ConcurrentLinkedQueue(WorkQueue.queue).also { WorkQueue.queue.clear() }
    // The framework's side of the job: it hands out the queued work and takes its completion.
    val callback = Proxy.newProxyInstance(IJobCallback::class.java.classLoader, arrayOf(IJobCallback::class.java)) { _, method, _ ->
        when (method.name) {
            "dequeueWork" -> work.poll()
            "completeWork" -> true
            else -> null
        }
    } as IJobCallback
    // Attaching the callback locally makes the job parameters hand the service this proxy
    // directly.
    val binder = Binder().apply { attachInterface(callback, IJobCallback::class.java.name) }
    val params = JobParameters(binder, null, job.id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
    @Suppress("UNCHECKED_CAST")
    val serviceClass = Class.forName(job.service.className) as Class<Service>
    val service = Robolectric.buildService(serviceClass).create().get()
    // Binds the service and starts the job through its binder, as the framework does.
    IJobService.Stub.asInterface(service.onBind(Intent())).startJob(params)
    // Fails with "work not taken" unless the service dequeues every item within waitFor's default
    // five seconds.
    check(waitFor { work.isEmpty() }) { "work not taken" }
    // Cancels the job, so the next runJobs call finds only its own pending job.
    scheduler.cancel(job.id)
    return job.service.className
}
