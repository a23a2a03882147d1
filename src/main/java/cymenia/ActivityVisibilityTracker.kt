/*
 * Turns activity lifecycle callbacks into app-wide visibility changes for BehaviorLogger by
 * counting activity starts and stops. Only the start and stop callbacks do any work, and the
 * logger is flushed each time the app goes to the background.
 */
package cymenia

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityVisibilityTracker constructor(
    private val behaviorLogger: BehaviorLogger //Service for logging user behavior
) : Application.ActivityLifecycleCallbacks {

    private var startedCount: Int = 0
    private var stoppedCount: Int = 0

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Equal counts mean every started activity has stopped, so the app was in the background, and
     * the >= 1 check skips the very first launch. Trace: start (0,0, nothing logged, started 1),
     * stop (1,1, HIDDEN), start (1,1, VISIBLE, started 2).
     */
    override fun onActivityStarted(activity: Activity) {
        //If the number of started activities is same as stopped activities and is greater than or equal to 1, the app visibility state is VISIBLE (from previous state of HIDDEN)
        if ((this.startedCount == this.stoppedCount) && this.startedCount >= 1) {
            this.behaviorLogger.logVisibility(VisibilityState.VISIBLE)
        }
        this.startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        // Android starts the next activity before stopping the previous one, so moving between
        // screens never makes the counts equal.
        this.stoppedCount++
        //App visibility state is HIDDEN if started and stopped activities count are equal
        if (this.startedCount == this.stoppedCount) {
            this.behaviorLogger.logVisibility(VisibilityState.HIDDEN)
            this.behaviorLogger.flush()
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
