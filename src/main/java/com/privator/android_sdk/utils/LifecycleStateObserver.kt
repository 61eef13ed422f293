package com.privator.android_sdk.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.calmevo.collaboration_suite_utils.ContextRetainer

/**
 * Tells whether the app is in the foreground: while observing, it counts the app's started
 * activities. Before [startObserving] and after [stopObserving] the app counts as in the background.
 */
object LifecycleStateObserver : Application.ActivityLifecycleCallbacks {

    @Volatile
    private var startedActivities = 0

    private var observing = false

    fun isInForeground(): Boolean = startedActivities > 0

    @Synchronized
    fun startObserving() {
        if (observing) return
        observing = true
        (ContextRetainer.context as Application).registerActivityLifecycleCallbacks(this)
    }

    @Synchronized
    fun stopObserving() {
        if (!observing) return
        observing = false
        startedActivities = 0
        (ContextRetainer.context as Application).unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0) startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
