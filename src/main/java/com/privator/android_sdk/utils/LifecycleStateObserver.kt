package com.privator.android_sdk.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.calmevo.collaboration_suite_utils.ContextRetainer

/**
 * Tells whether the app is in the foreground: while any of its activities is started. It counts the
 * app's started activities from the app's start, when [ContextRetainer] starts observing.
 */
object LifecycleStateObserver : Application.ActivityLifecycleCallbacks {

    @Volatile
    private var startedActivities = 0

    private var application: Application? = null

    fun isInForeground(): Boolean = startedActivities > 0

    /** Counts the started activities of the app of [ContextRetainer.context]; once per app. */
    @Synchronized
    fun startObserving() {
        val app = ContextRetainer.context as Application
        if (application === app) return
        application?.unregisterActivityLifecycleCallbacks(this)
        application = app
        startedActivities = 0
        app.registerActivityLifecycleCallbacks(this)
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
