/*
 * Keeps the in-app campaigns, chooses which one to show for each tracked event, and draws it over
 * the current activity. handleInAppJson splits a server payload: inbox campaigns go to
 * InboxManager, and all others go to updateCampaigns, which merges them with the stored copies'
 * display history, prefetches images and persists them as a JSON array. matchAndDisplay walks the
 * campaigns in order through time window, show caps, event condition, interval, frequency, cycle
 * and precondition checks. For the first match it starts a CountDownTimer on the main looper,
 * whose finish adds an InAppView to the activity's content view and records the display. The
 * instance also acts as the activity lifecycle listener. Through it, it tracks the front activity
 * by weak reference, re-shows the current view on resume, and queues a first-exit push when the
 * app first leaves the foreground. campaigns, pendingCampaigns, inAppView, countDownTimer and
 * activityRef are the state these paths share.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import core.ConditionEvaluator
import actions.EventTracker
import core.ImageLoader
import db.DbAdapter
import core.InboxManager
import model.Campaign
import model.CampaignAnchor
import model.CampaignCondition
import model.CampaignEntry
import model.CampaignPayload
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import preconditions.PreconditionChecker
import prefs.PreferenceRepository
import app.logging.Logger
import app.logging.ThreadUtils
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Instances made through obtain are registered as lifecycle callbacks; one built directly with
 * this constructor is not, so activityRef stays null and matchAndDisplay never schedules anything.
 */
class InAppManager(
    private val application: Application,
    private val dbAdapter: DbAdapter,
    private val preferences: PreferenceRepository
) : Application.ActivityLifecycleCallbacks {

    /**
     * The one view currently attached, or null. attachInAppView sets it and removeInAppView clears
     * it; displayCampaign reads it to skip duplicates, and onActivityResumed reads it to redraw.
     */
    private var inAppView: InAppView? = null
    /**
     * The pending display timer. Each new timer overwrites this field, so only the latest can be
     * cancelled through it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Simple class name of the activity most recently paused, resumed or started;
     * onActivityStopped compares it with the stopping activity.
     */
    private var activityName: String? = null
    /**
     * Weak, so the process-wide manager does not keep a finished activity alive; get() may return
     * null at any later read.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Canonical class names in this set make isActivityAllowed return false, blocking both timer
     * displays and resume redraws.
     */
    private val excludedActivities: Set<String> = LinkedHashSet<String>()
    /**
     * Campaigns read back from preferences by loadCampaigns, keyed by notificationId string. They
     * exist only to feed the history merge in updateCampaigns, which nulls this after a run
     * without IOException.
     */
    private var pendingCampaigns: LinkedHashMap<String, Campaign>? = null

    // "notificationId" -> Campaign
    private var campaigns: LinkedHashMap<String, Campaign>? = null

    /**
     * code matches Campaign.typeCode. ControlGroup is never drawn but is still recorded and
     * tracked, and Inbox campaigns go to InboxManager instead of this map.
     */
    enum class CampaignType(val code: Int) {
        ControlGroup(0),
        Floating(1),
        Image(2),
        Sized(3),
        Inbox(4),
        Html(5),
        CreativeStudio(6);

        companion object {
            @JvmStatic
            fun fromCode(code: Int): CampaignType? {
                // Returns null for an unknown code. displayCampaign then throws, prefetchImages
                // skips the campaign, and handleInAppJson treats it as a non-inbox entry.
                return CampaignType.values().firstOrNull { type -> type.code == code }
            }
        }
    }

    /**
     * Used purely as a one-shot delay: ticks come each second but do nothing, and only onFinish
     * acts.
     */
    private class CampaignDisplayTimer(
        private val manager: InAppManager,
        private val campaign: Campaign,
        millis: Long
    ) : CountDownTimer(millis, 1000) {

        override fun onTick(millisUntilFinished: Long) {
        }

        /**
         * The activity is read when the timer fires, not when it was scheduled, so the campaign
         * lands on whichever activity was last started or resumed. A cleared reference, a
         * collected activity or an excluded activity drops it without recording a display.
         */
        override fun onFinish() {
            val activityRef = manager.activityRef

            if (activityRef != null) {
                val activity = activityRef.get()

                if (activity != null) {
                    val allowed = manager.isActivityAllowed(activity)

                    if (allowed) {
                        // autoDismiss true marks this as a real display: displayCampaign records
                        // the history timestamp and sends the display event.
                        manager.displayCampaign(activity, campaign, true)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Volatile so the unlocked first read in obtain sees an instance fully built by another
         * thread.
         */
        @Volatile
        private var instance: InAppManager? = null

        @JvmStatic
        fun obtain(application: Application): InAppManager {
            var manager = instance

            if (manager == null) {
                synchronized(this) {
                    val dbAdapter = DbAdapter.getInstance(application)
                    val preferences = PreferenceRepository(application)

                    manager = instance

                    if (manager == null) {
                        manager = InAppManager(application, dbAdapter, preferences)

                        instance = manager
                        application.registerActivityLifecycleCallbacks(manager)
                    }
                }
            }

            // Non-null here, since manager was either read non-null or assigned in the locked
            // block.
            return manager!!
        }

        /**
         * Cancels the pending timer and removes the view; clearCampaigns runs it on
         * ThreadUtils.ThreadExecutor.
         */
        private fun cancelTimer(manager: InAppManager) {
            manager.countDownTimer?.cancel()
            manager.countDownTimer = null

            manager.removeInAppView()
        }

        /**
         * delay is in milliseconds. Storing the timer lets a later match or clearCampaigns cancel
         * it.
         */
        private fun startDisplayTimer(
            manager: InAppManager,
            delay: Int,
            campaign: Campaign
        ) {
            val timer = CampaignDisplayTimer(manager, campaign, delay.toLong())
            timer.start()

            manager.countDownTimer = timer
        }

        /**
         * autoDismiss false means the redraw does not add to displayHistory and sends no display
         * event.
         */
        private fun showCampaignOnUi(manager: InAppManager, activity: Activity, campaign: Campaign) {
            manager.displayCampaign(activity, campaign, false)
        }
    }

    /**
     * Drops only the in-memory maps; the campaign JSON in preferences is left unchanged here. The
     * timer and view go on ThreadUtils.ThreadExecutor after both fields are already null.
     */
    fun clearCampaigns() {
        Logger.logger.log("clear campaigns")

        campaigns = null
        pendingCampaigns = null

        ThreadUtils.ThreadExecutor.execute {
            InAppManager.cancelTimer(this)
        }
    }

    /**
     * A missing "inapp" object changes nothing. A payload that fails to parse is reported and
     * returns before any campaign or inbox state is touched.
     */
    fun handleInAppJson(json: JSONObject) {
        val inappObj = json.optJSONObject("inapp")
            ?: return

        val payload = try {
            CampaignPayload.fromJson(inappObj)
        } catch (t: Throwable) {
            Logger.logger.error(t, "Exception in updateCampaigns")

            AiquaSdk.getInstance(application).logException(
                SdkUtils.createReport(
                    application, Exception("Exception in updateCampaigns.", t)
                )
            )
            return
        }

        val inapps = payload.campaigns

        // Filter Campaignss
        // - Non Inbox
        // - Valid Inbox messages

        // Non Inboxs
        val inappList = ArrayList<CampaignEntry>()

        // Inboxs
        val inboxMap = HashMap<String, InboxManager>()

        // Splits entries by type: in-window inbox campaigns go to inboxMap and every other entry,
        // unknown types included, goes to inappList in server order.
        for (c in inapps) {
            val campaign = c.campaign
            val type = CampaignType.fromCode(campaign.typeCode)

            if (type == CampaignType.Inbox) {
                // After inboxMap reaches InboxManager.MAX_SIZE keys, later inbox campaigns are
                // skipped. A repeated notificationId replaces its entry without raising the size.
                if (InboxManager.MAX_SIZE > inboxMap.size) {
                    val ctime = System.currentTimeMillis()

                    // Campaign times are in seconds and are scaled to milliseconds: startTime 1000
                    // becomes 1,000,000 ms. Here the end is exclusive, while findMatchingCampaign
                    // treats endTime as inclusive.
                    if (ctime >= (1000 * campaign.startTime)
                        && ctime < (1000 * campaign.endTime)) {
                        val key = campaign.notificationId.toString()
                        val inbox = InboxManager.getAiqInbox(campaign)

                        // it's possible if there are multiple campaigns with same notification ids
                        // however with different messageNo
                        // in the inbox the following messageNo(s) would override the previous ones
                        inboxMap.put(key, inbox)
                    }
                }
            } else {
                inappList.add(c)
            }
        }

        // updateCampaigns catches its own IOException, so the inbox is saved even when the
        // campaign update stops partway.
        updateCampaigns(inappList)
        InboxManager.saveInbox(application, inboxMap)
    }

    /**
     * true means a timer was scheduled, not that anything appeared; false covers no activity seen
     * yet, no match, or an exception during matching.
     */
    fun matchAndDisplay(eventName: String, params: JSONObject?): Boolean {
          try {
            val matchedCampaign = findMatchingCampaign(eventName, params)
            Logger.logger.log("campaigns matched: $matchedCampaign")

            val activityRef = activityRef

            if (activityRef != null && matchedCampaign != null) {
                // delay is in seconds; 5 becomes 5000 ms for the timer.
                val delay = matchedCampaign.delay * 1000

                // Returns true as soon as a timer is scheduled. The campaign appears only when the
                // timer finishes on a still-live, allowed activity.
                // The timer is created on the main looper so that its onFinish, which adds views,
                // runs on the UI thread. The timer before it is cancelled there too, so that of two
                // matches posted in a row only the later one's timer runs.
                Handler(Looper.getMainLooper()).post {
                    countDownTimer?.cancel()
                    startDisplayTimer(this, delay, matchedCampaign)
                }

                return true
            }
        } catch (e: Exception) {
            // Only errors from matching and posting land here; anything thrown later inside the
            // posted block runs on the main thread outside this try.
            Logger.logger.warn("Match and display inApp exception - " + e)
            return false
        }

        return false
    }

    /**
     * Returns the first campaign, in map order, that passes, in turn: time window, showOnce,
     * closePermanent, maxNumTimesToShow, event condition, then either first display or the
     * interval/frequency/cycle rules, and finally checkPrecondition. A failed gate moves on to the
     * next campaign rather than stopping the search.
     */
    private fun findMatchingCampaign(eventName: String, params: JSONObject?): Campaign? {
        val logger = Logger.logger

        logger.log("getMatchingCampaign called")

        val campaigns = this.campaigns

        if (campaigns == null) {
            return null
        }

        for (campaign in campaigns.values) {
            logger.log("getMatchingCampaign: campaign $campaign")

            val startTime = campaign.startTime
            val endTime = campaign.endTime

            // Both bounds are inclusive and in seconds.
            if (startTime <= SdkUtils.nowSeconds() && endTime >= SdkUtils.nowSeconds()) {
                val showOnce = campaign.showOnce
                val shown = campaign.shown

                // showOnce blocks the campaign only after a recorded display; displays redrawn on
                // resume never set shown.
                if (showOnce && shown) {
                    logger.log("getMatchingCampaign: showOnce && shown")
                    continue
                }

                if (campaign.closePermanent) {
                    logger.log("getMatchingCampaign: closePermanent")
                    continue
                }

                val maxNumTimesToShow = campaign.maxNumTimesToShow
                val displayHistory = campaign.displayHistory
                val numTimesShown = displayHistory.size

                // -1 means no cap. With maxNumTimesToShow 3 and three timestamps in
                // displayHistory, the campaign is skipped.
                if (maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown) {
                    // ignore this campaign since we've shown enough times
                    logger.log("getMatchingCampaign: maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown")
                    continue
                }
                if (!matchesCondition(eventName, campaign.condition, params)) {
                    // ignore this campaign since the condition doesn't match
                    logger.log("getMatchingCampaign: condition not matching")
                    continue
                }

                val cycle = campaign.cycle
                // msgInterval is in minutes: 5 becomes 300,000 ms, the least gap required since
                // the latest display.
                val msgInterval = campaign.msgInterval * 1000 * 60
                val currTime = System.currentTimeMillis()
                val historyLength = displayHistory.size

                // A campaign that has never been shown needs only the precondition beyond the
                // checks above; interval, frequency and cycle do not apply yet.
                if (historyLength == 0) {
                    logger.log("getMatchingCampaign: displayHistory is empty")

                    if (checkPrecondition(campaign)) {
                        return campaign
                    } else {
                        continue
                    }
                }

                // find the latest record
                val lastDisplayTimeStamp = displayHistory.get(historyLength - 1)
                logger.log("getMatchingCampaign: currTime == $currTime")
                logger.log("getMatchingCampaign: lastDisplayTimeStamp == $lastDisplayTimeStamp")
                logger.log("getMatchingCampaign: msgInterval == $msgInterval")

                // Too soon after the latest display: nothing is returned and the loop continues
                // with the next campaign.
                if ((currTime - lastDisplayTimeStamp) < msgInterval) {
                    logger.log("getMatchingCampaign: currTime - lastDisplayTimeStamp < msgInterval")
                } else {
                    val frequency = campaign.frequency
                    // frequency 0 turns off the per-cycle cap, so the interval gap is the only
                    // remaining timing rule.
                    if (frequency == 0) {
                        logger.log("getMatchingCampaign: MATCH (total cap) !!!")

                        if (checkPrecondition(campaign)) {
                            return campaign
                        } else {
                            continue
                        }
                    }

                    // now check historyLength with frequency
                    if (historyLength < frequency) {
                        // Fewer displays recorded than frequency, so the cycle window cannot be
                        // full yet; a failed precondition just falls through to the next campaign.
                        logger.log("getMatchingCampaign: historyLength < frequency")

                        if (checkPrecondition(campaign)) {
                            return campaign
                        }
                    } else {
                        // The frequency-th most recent display. With five timestamps and frequency
                        // 3, index 2 is read. If that display is at least cycle calendar days
                        // back, the window holds fewer than frequency displays and the campaign
                        // may show again.
                        val recordTimeStamp =
                            displayHistory.get(historyLength - frequency)
                        val intervalBWCurrTimeAndRecordTime =
                            daysBetween(recordTimeStamp, currTime)
                        // Example: cycle 1, record at 23:00, now 00:30 the next day; daysBetween
                        // gives 1, so it matches even though only 90 minutes passed.
                        if (intervalBWCurrTimeAndRecordTime < cycle) {
                            logger.log(
                                "getMatchingCampaign: currTime == " + currTime + " recordTimeStamp == " + recordTimeStamp + " cycle == " + cycle
                            )
                        } else {

                            logger.log("getMatchingCampaign: MATCH !!!")

                            if (checkPrecondition(campaign)) {
                                return campaign
                            }
                        }
                    }
                }
            } else {
                logger.log("getMatchingCampaign: current time < startTime or current time > endTime")
            }
        }

        return null
    }

    /**
     * No precondition means no restriction. Otherwise it loads the stored events newer than now
     * minus the time range, and PreconditionChecker decides on that list.
     */
    private fun checkPrecondition(campaign: Campaign): Boolean {
        if (campaign.precondition == null) {
            return true
        }

        val precondition = campaign.precondition!!
        // duration is subtracted from System.currentTimeMillis(), so it is taken as milliseconds.
        val timestamp = System.currentTimeMillis() - precondition.timeRange.duration
        val list = dbAdapter.getEventsSince(timestamp)
        val checker = PreconditionChecker(precondition, ConditionEvaluator())
        val precondition_fulfilled = checker.isFulfilled(list)
        if (precondition_fulfilled) {
            Logger.logger.log("getMatchingCampaign: precondition fulfilled.")
        } else {
            Logger.logger.log("getMatchingCampaign: precondition not fulfilled.")
        }
        return precondition_fulfilled
    }

    /**
     * Removes every campaign whose endTime, in seconds, has already passed. It saves even when
     * nothing was removed, and updateCampaigns relies on that to persist the merged map.
     */
    private fun removeExpiredCampaigns() {
        val campaigns = this.campaigns

        if (campaigns == null) {
            return
        }

        // Removal goes through the iterator so the map can shrink while it is being walked.
        val iter: MutableIterator<MutableMap.MutableEntry<String, Campaign>> = campaigns.entries.iterator()

        while (iter.hasNext()) {
            val entry = iter.next()
            val campaign = entry.value

            if (campaign.endTime < SdkUtils.nowSeconds()) {
                iter.remove()
            }
        }

        saveCampaigns()
    }

    /**
     * autoDismiss true is the timer path: the display is recorded and tracked. false is the resume
     * path: the view is only redrawn on the given activity.
     */
    fun displayCampaign(activity: Activity, campaign: Campaign, autoDismiss: Boolean) {

        try {
            if (this.inAppView != null) {
                val view = inAppView

                if (view != null) {
                    val c = view.campaign

                    // Only the timer path skips a campaign whose notificationId and messageNo
                    // match the one on screen; the resume path must redraw it onto the new
                    // activity.
                    if (c != null &&
                        autoDismiss &&
                        c.notificationId == campaign.notificationId &&
                        c.messageNo == campaign.messageNo) {
                        Logger.logger.log("ignore displaying same campaign")
                        return
                    }
                }
            }

            val type = CampaignType.fromCode(campaign.typeCode)

            if (type == null) {
                // Thrown so the catch below reports it; nothing is drawn and no display is
                // recorded.
                throw Exception("Invalid campaign type ${campaign.typeCode}")
            }

            // ControlGroup draws nothing, yet on the timer path it still reaches recordDisplay and
            // sends "aiq_cg_received", so the control group counts against the same caps.
            if (CampaignType.ControlGroup != type) {
                // The view works on a clone, so onActivityResumed's changes to the view's campaign
                // do not touch the stored map entry.
                val c = campaign.clone()
                val view = InAppView(activity, c, object : InAppView.InAppViewListener {
                    override fun onClosePermanently(view: View, id: Long?) {
                        closeCustomInAppPermanently(view, id!!)
                    }

                    override fun onClose(view: View, id: Long?, byUser: Boolean) {
                        handleClose(view, id!!, byUser)
                    }

                    override fun onCreativeStudioStarted() {
                        // Creative Studio campaigns report their display event here, when the view
                        // reports its start, instead of in the autoDismiss block below.
                        Logger.logger.log("onCreativeStudioStarted: %d", campaign.notificationId)

                        EventTracker.trackEvent(
                            activity, "qg_inapp_displayed", campaign.notificationId
                        )
                    }

                    /**
                     * Marks the campaign with the given notification id as closed permanently.
                     */
                    fun closeCustomInAppPermanently(view: View, id: Long) {
                        Logger.logger.log(
                            "onCloseCustomInAppPermanently: %s, %s", id, view
                        )

                        // Updates the stored copy looked up by id, not the view's clone, so
                        // findMatchingCampaign skips this campaign from then on.
                        setClosedPermanently(id)
                    }

                    // A close by the user is tracked first. The view is removed only if the
                    // current inAppView still shows this campaign's notificationId, so a late
                    // close from a replaced view leaves the newer one in place.
                    fun handleClose(
                        view: View,
                        id: Long,
                        byUser: Boolean
                    ) {
                        if (byUser) {
                            val ctx = view.context

                            EventTracker.onInAppClosed(
                                ctx, id
                            )
                        }

                        val active = inAppView
                            ?.let { c.notificationId == it.campaign?.notificationId }
                            ?: false

                        if (active) {
                            Logger.logger.log(
                                "onClose: %s",
                                 inAppView?.campaign?.notificationId
                            )

                            removeInAppView()
                        } else {
                            Logger.logger.log(
                                "onClose (inactive): %d, %s",
                                c.notificationId, inAppView?.campaign?.notificationId
                            )
                        }
                    }
                })

                // Handed to the view so it can tell a timer display from a resume redraw.
                view.autoDismiss = autoDismiss

                view.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )

                // Removing first keeps at most one InAppView attached; the old one is destroyed
                // even if it sits on another activity.
                removeInAppView()
                attachInAppView(activity, view)
            }

            if (autoDismiss) {
                // Appends the timestamp that drives maxNumTimesToShow, msgInterval, frequency and
                // cycle, and sets shown.
                recordDisplay(campaign)

                val trackEventName =
                    if (CampaignType.CreativeStudio == type) null
                    else if (type == CampaignType.ControlGroup) "aiq_cg_received"
                    else "qg_inapp_displayed"

                if (trackEventName != null) {
                    EventTracker.trackEvent(activity, trackEventName, campaign.notificationId)
                }
            }
        } catch (e: Throwable) {
            Logger.logger.error(
                e, "Exception in displaying campaign [%d].", campaign.notificationId
            )

            // A missing Creative Studio endpoint is sent as a "qg_inapp_failed" event with a
            // reason instead of an exception report.
            if ("missing_cstudio_endpoint" == e.message) {
                val params = JSONObject()

                params.put("notificationId", campaign.notificationId)
                params.put("reason", "missing_cstudio_endpoint")

                AiquaSdk.getInstance(application).logEvent(
                    "qg_inapp_failed", params
                )
            } else {
                AiquaSdk.getInstance(application).logException(
                    SdkUtils.createReport(
                        activity,
                        Exception("Exception in displaying campaign.", e)
                    ).also {
                        try {
                            // The report may be null and put may throw; either way the report is
                            // still logged without the id.
                            it?.put("notificationId", campaign.notificationId)
                        } catch (_: Throwable) { }
                    }
                )
            }
        }
    }

    private fun isActivityAllowed(activity: Activity): Boolean {
        // canonicalName is null for anonymous and local classes, so such activities never get a
        // campaign.
        val name = activity.javaClass.canonicalName

        if (name == null) {
            return false
        }

        val allowed = !excludedActivities.contains(name)

        Logger.logger.log("hideShowInApp: $name $allowed")
        return allowed
    }

    /**
     * An id not in the map, or a null map after clearCampaigns, changes nothing and saves nothing.
     */
    private fun setClosedPermanently(notificationId: Long) {
        val campaigns = this.campaigns
        if (campaigns == null) {
            return
        }

        val campaign = campaigns.get(notificationId.toString())
        if (campaign == null) {
            return
        }

        campaign.closePermanent = true

        saveCampaigns()
    }

    fun notifyActivityVisible(activity: Activity?) {
        if (activity != null) {
            // Replays created, started and resumed in that order, so activityRef and activityName
            // point at this activity and any current view is redrawn on it, as if the framework
            // had reported it.
            onActivityCreated(activity, null)
            onActivityStarted(activity)
            onActivityResumed(activity)
        }
    }

    private fun attachInAppView(activity: Activity, inAppView: InAppView) {
        // The field is set before the view is added, so removeInAppView can find it later.
        this.inAppView = inAppView

        // android.R.id.content is a FrameLayout, which matches the FrameLayout.LayoutParams set in
        // displayCampaign.
        val contentView =
            activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
        contentView.addView(inAppView)
    }

    /**
     * Does nothing without a view. Otherwise it detaches the view from its parent, destroys it and
     * clears the field, in that order.
     */
    fun removeInAppView() {
        val parent = inAppView?.parent
        val p = if (parent is ViewGroup) parent else null

        p?.removeView(inAppView)

        inAppView?.destroy()
        inAppView = null
    }

    /**
     * Counts whole days from local midnight of t0's day to t1, rounded down. t0 at 22:00 and t1 at
     * 01:00 the next day give floor(27h / 24h) = 1. A t1 before that midnight gives a negative
     * result, and days with a clock shift are not 24 hours.
     */
    fun daysBetween(t0: Long, t1: Long): Int {
        val cal = Calendar.getInstance()
        cal.timeInMillis = t0

        // start of the day of t0
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        val result = Math.floor((t1 - cal.timeInMillis).toDouble() / 86400000)

        return result.toInt()
    }

    /**
     * If the stored messageNo is higher, this returns null and updateCampaigns leaves that
     * notificationId out of the new map altogether. Otherwise the incoming campaign keeps its
     * server fields and takes over shown, displayHistory and closePermanent from storage.
     */
    private fun mergeCampaign(incoming: Campaign, stored: Campaign): Campaign? {
        if (stored.messageNo > incoming.messageNo) {
            return null
        }

        incoming.shown = stored.shown
        incoming.displayHistory.clear()
        incoming.displayHistory.addAll(stored.displayHistory)
        incoming.closePermanent = stored.closePermanent

        return incoming
    }

    /**
     * Synchronized on the manager, so two payloads handled at once cannot interleave their load,
     * merge and save.
     */
    @Synchronized
    private fun updateCampaigns(inappList: List<CampaignEntry>) {
        // Any IOException from prefetchImages stops the loop. `campaigns` keeps the entries it had
        // before, nothing is saved, and pendingCampaigns is not cleared.
        try {
            // restore the stored campaigns so their display history can be merged
            loadCampaigns()
            // A fresh map means stored campaigns missing from inappList are dropped. Their history
            // survives only through the merge below. It replaces `campaigns` once the loop is done.
            val updated = LinkedHashMap<String, Campaign>()

            for (cInfo in inappList) {
                var c: Campaign? = cInfo.campaign
                val key = cInfo.campaign.notificationId.toString()

                // With no stored data, campaigns are taken as sent and start with their own
                // history.
                if (pendingCampaigns != null) {
                    val pendingCampaign = pendingCampaigns!!.get(key)

                    if (pendingCampaign != null) {
                        c = mergeCampaign(cInfo.campaign, pendingCampaign)
                    }

                    if (c == null) {
                        continue
                    }
                }

                if (c != null) {
                    // messageNo comes from the merged campaign, whose value is the incoming one
                    // because merge does not change it.
                    if (c.trackReceived) {
                        val properties = JSONObject()

                        properties.put("notificationId", cInfo.campaign.notificationId)
                        properties.put("messageNo", c.messageNo)

                        AiquaSdk.getInstance(application)
                            .logEvent(
                                "qg_inapp_received", properties
                            )
                    }

                    // The server sends topMargin in dp, converted once here: 16 dp at density 2.0
                    // becomes 32 px. onActivityResumed later overwrites it with the view's pixel
                    // value.
                    val dipsHeight = c.topMargin

                    if (0f < dipsHeight) {
                        val metrics = application.getResources().getDisplayMetrics()
                        val pixelsHeight = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            dipsHeight, metrics
                        )

                        c.topMargin = pixelsHeight
                    }

                    // An IOException here ends the whole update before `campaigns` is replaced.
                    prefetchImages(c)
                    updated.put(key, c)
                }
            }

            // Installs the new map, then removeExpiredCampaigns drops ended campaigns and saves
            // the rest.
            campaigns = updated
            removeExpiredCampaigns()

            pendingCampaigns = null
        } catch (e: IOException) {
            Logger.logger.error(e, "FetchingResourcesException")
        }
    }

    /**
     * Skips ControlGroup and unknown types. The main imageUrl must load, or an IOException aborts
     * updateCampaigns; header, footer and body media are downloaded into "qginapp" only when their
     * type is "Image", in any letter case.
     */
    @Throws(IOException::class)
    fun prefetchImages(campaign: Campaign) {
        val type = CampaignType.fromCode(campaign.typeCode)

        if (type == null
            || (CampaignType.ControlGroup == type)) {
            return
        }

        ImageLoader.load(application, campaign.imageUrl)
            ?: throw IOException("Invalid image url: ${campaign.imageUrl}")

        val template = campaign.template

        if (template != null) {
            val layout = template.layout

            if (layout != null) {
                val header = layout.header

                if (header != null) {
                    val headerImage = header.media

                    if (headerImage != null
                        && "Image".equals(
                            headerImage.type, ignoreCase = true
                        )) {
                        ImageDownloader.download(
                            application, headerImage.url, "qginapp"
                        )
                    }
                }

                val footer = layout.footer

                if (footer != null) {
                    val footerImage = footer.media

                    if (footerImage != null
                        && "Image".equals(
                            footerImage.type, ignoreCase = true
                        )) {
                        ImageDownloader.download(
                            application, footerImage.url, "qginapp"
                        )
                    }
                }

                val body = layout.body

                if (body != null) {
                    val bodyImage = body.media

                    if (bodyImage != null
                        && "Image".equals(
                            bodyImage.type, ignoreCase = true
                        )) {
                        ImageDownloader.download(
                            application, bodyImage.url, "qginapp"
                        )
                    }
                }
            }
        }
    }

    /**
     * Fills pendingCampaigns from the saved string; any parse failure is only logged, leaving
     * pendingCampaigns as it was.
     */
    private fun loadCampaigns() {
        var listStr = preferences.campaignIdentifier

        if (listStr.isEmpty()) {
            // 为了始终返回一个可以解析的JSON，即JSON数组
            listStr = "[]"
        }

        try {
            // nextValue picks the form from the first token. The object form is keyed by
            // notificationId strings; the array form, which saveCampaigns writes, carries
            // notificationId inside each element.
            val obj = JSONTokener(listStr).nextValue()

            if (obj is JSONObject) {
                loadHistoryObject(JSONObject(listStr))
            } else if (obj is JSONArray) {
                loadHistoryArray(JSONArray(listStr))
            }
        } catch (e: Throwable) {
            Logger.logger.error(e, "Parse JSONString failed.")
        }

    }

    private fun loadHistoryArray(array: JSONArray) {
        try {
            // A fresh map each load; if an element fails partway, the entries read before it stay
            // in the map.
            pendingCampaigns = LinkedHashMap<String, Campaign>()
            val length = array.length()

            for (i in 0 until length) {
                val campaignObj = array.getJSONObject(i)
                val campaign = Campaign.fromJson(campaignObj)
                // getLong throws when notificationId is missing, ending the load at that element.
                val key = campaignObj.getLong("notificationId").toString()

                pendingCampaigns?.put(key, campaign)
            }
        } catch (t: Throwable) {
            Logger.logger.error(t, "Load history campaigns from JSONArray failed.")

            AiquaSdk.getInstance(application).logException(
                SdkUtils.createReport(
                    application, Exception(
                        "Load history campaigns from JSONObject failed.", t
                    )
                )
            )
        }
    }

    private fun loadHistoryObject(listObj: JSONObject) {
        try {
            // Keys are used as stored, without checking them against each campaign's
            // notificationId.
            pendingCampaigns = LinkedHashMap<String, Campaign>()
            val keys = listObj.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                val campaignObj = listObj.getJSONObject(key)
                val campaign = Campaign.fromJson(campaignObj)

                pendingCampaigns?.put(key, campaign)
            }
        } catch (t: Throwable) {
            Logger.logger.error(
                t, "Load history campaigns from JSONObject failed."
            )

            AiquaSdk.getInstance(application).logException(
                SdkUtils.createReport(
                    application, Exception(
                        "Load history campaigns from JSONObject failed.", t
                    )
                )
            )
        }
    }

    private fun saveCampaigns() {
        // A null map is still saved, as "[]", which erases the stored campaigns.
        if (campaigns == null) {
            Logger.logger.log("`campaigns` are null")
        }

        try {
            val listArray = JSONArray()
            val campaigns = this.campaigns

            if (campaigns != null) {
                // Keys are not written; loadHistoryArray rebuilds them from each campaign's
                // notificationId.
                for ((_, campaign) in campaigns) {
                    val campaignObj = campaign.toJson()
                    listArray.put(campaignObj)
                }
            }

            SdkUtils.putString(
                "campaignIdentifier", listArray.toString(), application
            )
        } catch (t: Throwable) {
            Logger.logger.error(t, "Exception in updateCampaigns")

            AiquaSdk.getInstance(application).logException(
                SdkUtils.createReport(
                    application, Exception("Exception in updateCampaigns", t)
                )
            )
        }
    }

    /**
     * Adds the current time to displayHistory, marks the campaign shown, reports it, and puts it
     * back under its id so the mutation is saved. Re-putting an existing key keeps its place in
     * the LinkedHashMap; an absent key is added at the end.
     */
    private fun recordDisplay(campaign: Campaign) {
        val key = campaign.notificationId
        campaign.displayHistory.add(System.currentTimeMillis())
        campaign.shown = true

        SdkUtils.onInAppDisplayed(application, campaign.notificationId)

        val campaignsObj = this.campaigns

        if (campaignsObj != null) {
            campaignsObj.put(key.toString(), campaign)
        }

        saveCampaigns()
    }

    /**
     * The event name must match exactly. A blank operator or an empty rule list matches whatever
     * the params are. With rules present, null params fail and log a diagnostic event.
     */
    private fun matchesCondition(
        eventName: String,
        condition: CampaignCondition,
        params: JSONObject?
    ): Boolean {
        if (condition.eventName != eventName) {
            return false
        }

        val operator = condition.operator.lowercase(Locale.ROOT)
        if (operator.isBlank()) {
            return true
        }

        val rules = condition.rules
        if (rules.isEmpty()) {
            return true
        }

        if (params == null) {
            AiquaSdk.getInstance(application).logDiagnosticEvent(
                "inapp_param_missing"
            )

            return false
        }

        val evaluator = ConditionEvaluator()

        val length = rules.size
        for (i in 0 until length) {
            val rule = rules[i]
            val matched = evaluator.evaluate(rule, params)

            // "and" stops at the first false rule, "or" at the first true one; any other operator
            // evaluates every rule and decides nothing inside the loop.
            if (operator == "and") {
                if (!matched) {
                    return false
                }
            } else if (operator == "or") {
                if (matched) {
                    return true
                }
            }
        }

        // Reached when no early return fired. "and" with all rules true gives true, "or" with none
        // true gives false (rules false, false → false), and an unknown operator gives true.
        return operator != "or"
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Logger.logger.log("activity created - " + activity.javaClass.simpleName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        Logger.logger.log("activity destroyed - " + activity.javaClass.simpleName)
    }

    override fun onActivityPaused(activity: Activity) {
        activityName = activity.javaClass.simpleName
        Logger.logger.log("activity paused - " + activity.javaClass.simpleName)
    }

    override fun onActivityResumed(activity: Activity) {
        // The resumed activity becomes the display target for timers that fire later.
        activityName = activity.javaClass.simpleName

        activityRef = WeakReference<Activity>(activity)

        // Redraws the existing view on the newly resumed activity, keeping its layout state, when
        // the activity is not excluded.
        if (inAppView != null && isActivityAllowed(activity)) {
            if (inAppView!!.campaign != null) {
                val topMargin: Int
                val webView = inAppView
                    ?.webView

                val badge = inAppView
                    ?.badge

                val overlay = inAppView
                    ?.overlay

                // Taken from the first child present, in the order badge, webView, overlay; with
                // none of them the margin becomes 0 and the anchor is left unchanged.
                val anchor: CampaignAnchor?

                if (badge != null) {
                    topMargin = badge.topMargin
                    anchor = badge.campaign.anchor

                } else if (webView != null) {
                    topMargin = webView.topMargin
                    anchor = webView.badge.campaign.anchor

                } else if (overlay != null) {
                    topMargin = overlay.topMargin
                    anchor = overlay.badge.campaign.anchor

                } else {
                    topMargin = 0
                    anchor = null
                }

                // Changes the view's cloned campaign in place so the redraw keeps its margin,
                // anchor and expanded state.
                val campaign = inAppView!!.campaign!!.apply {
                    this.topMargin = topMargin.toFloat()

                    if (anchor != null) {
                        this.anchor = anchor
                    }

                    // Propagate expanded state
                    expandStatus = inAppView!!.expandStatus
                }

                // Goes through showCampaignOnUi, so the redraw replaces the old view without
                // counting as a new display.
                activity.runOnUiThread(Runnable {
                    showCampaignOnUi(this@InAppManager, activity, campaign)
                })
            }
        }

        Logger.logger.log("activity resumed - " + activity.javaClass.simpleName)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        activityName = activity.javaClass.simpleName
        // Set on start as well as resume, so a timer firing between the two already targets the
        // new activity.
        activityRef = WeakReference<Activity>(activity)

        Logger.logger.log("activity started - " + activity.javaClass.simpleName)
    }

    override fun onActivityStopped(activity: Activity) {
        try {
            val firstAppLaunch = preferences.firstAppLaunch
            val logger = Logger.logger

            logger.log("activity stopped - " + activity.javaClass.simpleName)
            logger.log("activity name: $activityName")
            logger.log("First app launch: $firstAppLaunch")

            // Matches only if no other activity was paused, started or resumed after this one,
            // i.e. the app is leaving the foreground. Moving from A to B starts and resumes B
            // before A stops, so A's stop does not match.
            if (activityName.equals(
                    activity.javaClass.simpleName, ignoreCase = false
                )
                && firstAppLaunch
            ) {
                // Cleared before the message is read, so the first exit is used up even when there
                // is no message to send.
                preferences.firstAppLaunch = false

                val message = preferences.firstExitPush

                if (message == null || message.length == 0) {
                    return
                }

                logger.log("message: $message")

                if (activityRef != null) {
                    // Uses the last tracked activity as the Context for the intent; if it has been
                    // collected, nothing is queued.
                    val lastActivity = activityRef!!.get()

                    if (lastActivity != null) {
                        val intent = Intent(
                            lastActivity,
                            NotificationJobIntentService::class.java
                        )

                        intent.action = NotificationJobIntentService.ACTION

                        val extras = Bundle()
                        extras.putString(NotificationJobIntentService.EXTRA_MESSAGE, message)

                        intent.putExtras(extras)

                        NotificationJobIntentService.enqueueWork(
                            lastActivity, intent
                        )
                        logger.log("enqueued the first exit push")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logger.warn("Exception: $e")
        }
    }
}
