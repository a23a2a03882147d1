/*
 * Tracks whether the app is in the foreground by counting activities between onStart and onStop.
 * It sends listeners a previous and current state only when the state really changes. initialize
 * must run once with the application before any counting happens. The starting state passed to it
 * stands until the first start or stop arrives.
 */
package app.logging

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether the app is in the foreground, by counting the started activities, and notifies
 * its listeners when that changes.
 */
class AppLifecycle private constructor() : Application.ActivityLifecycleCallbacks {

    enum class LifecycleState { FOREGROUND, BACKGROUND }

    interface LifecycleListener {
        fun onStateChanged(previous: LifecycleState, current: LifecycleState)
    }

    /**
     * Guarded by the instance lock; moveTo copies the list before calling out.
     */
    private val listeners = mutableListOf<LifecycleListener>()
    private var application: Application? = null
    /**
     * Counts activities that are started and not yet stopped, from the time initialize ran.
     */
    private var started = 0

    @Volatile
    var state: LifecycleState = LifecycleState.BACKGROUND
        private set

    /** True when the listener was not there before. It is called on the next change, not now. */
    @Synchronized
    fun addListener(listener: LifecycleListener): Boolean {
        if (listener in listeners) return false
        return listeners.add(listener)
    }

    private fun moveTo(current: LifecycleState) {
        val previous = state
        if (previous == current) return
        state = current
        // Listeners run outside the lock on a copy, so one that adds a listener during the
        // callback neither deadlocks nor disturbs the loop.
        synchronized(this) { listeners.toList() }.forEach { it.onStateChanged(previous, current) }
    }

    override fun onActivityStarted(activity: Activity) {
        // Starting a second activity while one is already started changes only the count; moveTo
        // returns early because the state is already FOREGROUND.
        started++
        moveTo(LifecycleState.FOREGROUND)
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop for an activity started before registration would push the count below zero, so
        // the count stops at 0. Two started activities need two stops before the state turns to
        // BACKGROUND.
        if (started > 0) started--
        if (started == 0) moveTo(LifecycleState.BACKGROUND)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private val instance = AppLifecycle()

        @JvmStatic
        fun getInstance(): AppLifecycle = instance

        /** Registers with the application once; [state] is where the app stands now. */
        @JvmStatic
        fun initialize(application: Application, state: LifecycleState) {
            synchronized(instance) {
                // Calling again with the same application returns here, so the callbacks are not
                // registered twice, which would count every start and stop twice.
                if (instance.application === application) return
                instance.application = application
                instance.state = state
                // Activities started earlier are not counted, so the caller's state is all that
                // says where the app stands until the next start or stop.
                instance.started = 0
            }
            application.registerActivityLifecycleCallbacks(instance)
        }
    }
}
