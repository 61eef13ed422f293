package crash

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import handlerutil.runOnMainHandler
import java.lang.ref.WeakReference

/**
 * Process-wide catcher of uncaught throwables. While installed it is the default uncaught
 * exception handler, hands each throwable to its [CrashCallback] and keeps track of the activity
 * in front, which [recover] restarts, closes or replaces with a fresh start of the app.
 */
object CrashHandler {

    private var callback: CrashCallback? = null
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    private var currentActivity: WeakReference<Activity>? = null

    /**
     * Crashes caught since [install]. It rises by one on every crash, so a caller can stop
     * restarting an activity that keeps crashing.
     */
    @Volatile
    private var crashCount = 0

    private val handler = Thread.UncaughtExceptionHandler { _, throwable ->
        crashCount++
        callback?.onCrash(throwable)
    }

    private val activityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity?.get() === activity) currentActivity = null
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * Becomes the default uncaught exception handler and reports each crash to [crashCallback].
     * Installing again only replaces the callback.
     */
    @Synchronized
    fun install(application: Application, crashCallback: CrashCallback) {
        callback = crashCallback
        if (Thread.getDefaultUncaughtExceptionHandler() === handler) return
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        crashCount = 0
        Thread.setDefaultUncaughtExceptionHandler(handler)
        application.registerActivityLifecycleCallbacks(activityTracker)
    }

    /**
     * Gives the default uncaught exception handler back to the one found by [install].
     */
    @Synchronized
    fun uninstall(application: Application) {
        if (Thread.getDefaultUncaughtExceptionHandler() !== handler) return
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        application.unregisterActivityLifecycleCallbacks(activityTracker)
        previousHandler = null
        callback = null
        currentActivity = null
    }

    /**
     * Number of crashes caught since [install].
     */
    fun getCurrentLevel(): Int = crashCount

    /**
     * Recovers on the main thread at [level]. [intent] is what LEVEL_ONE and LEVEL_THREE start;
     * null restarts the current activity with its own intent, or the app with its launch intent.
     */
    fun recover(level: RecoveryLevel, intent: Intent?) = runOnMainHandler {
        val activity = currentActivity?.get()
        when (level) {
            RecoveryLevel.LEVEL_ONE -> activity?.let {
                if (intent == null) it.recreate()
                else {
                    it.startActivity(intent)
                    it.finish()
                }
            }

            RecoveryLevel.LEVEL_TWO -> activity?.finish()

            RecoveryLevel.LEVEL_THREE -> activity?.let {
                val restart = intent ?: it.packageManager.getLaunchIntentForPackage(it.packageName) ?: return@let
                restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                it.startActivity(restart)
                it.finishAffinity()
            }
        }
    }
}
