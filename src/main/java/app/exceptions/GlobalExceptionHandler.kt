/*
 * Connects the base handler to the activity lifecycle and to CrashHandler. Activities that
 * implement ExceptionComponent are registered when created and unregistered when destroyed.
 * installHandler feeds crashes into dispatch, and performRecovery maps each strategy to a recovery
 * level. When the SDK option is set, the init block and every override except uninstallHandler
 * return early, so the class does nothing.
 */
package app.exceptions

import android.app.Activity
import android.app.Application
import android.os.Bundle
import crash.CrashCallback
import crash.CrashHandler
import crash.RecoveryLevel
import logging.PriorityLogger
import logging.log
import sdk.client.PrivatorSDK

/**
 * Handler which registers the activities implementing [ExceptionComponent] through the activity lifecycle callbacks.
 *
 * If a registered [ExceptionComponent] can handle an exception, the exception is consumed and the [RecoverStrategy]
 * it provides is performed. The [RecoverStrategy] depends on the [ExceptionComponent] implementation.
 */
class GlobalExceptionHandler(application: Application) : BaseExceptionHandler(application) {

    /**
     * The cast throws if getInstance returns another type.
     */
    private val sdk = PrivatorSDK.getInstance() as PrivatorSDK
    private val logger: PriorityLogger? = sdk.configuration?.logger
    /**
     * Defaults to false when the configuration or options are missing, so handling is on unless
     * explicitly disabled.
     */
    private val sdkHandlesExceptions = sdk.configuration?.options?.disableUnexpectedExceptionHandling ?: false

    companion object {
        private const val TAG = "ExampleGlobalExceptionHandler"
    }

    init {
        if (!sdkHandlesExceptions) {
            // Registered in the constructor, so activities created before this handler exists are
            // never registered as components.
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    if (activity is ExceptionComponent) register(activity)
                }

                override fun onActivityDestroyed(activity: Activity) {
                    if (activity is ExceptionComponent)
                        unregister(activity)
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityStopped(activity: Activity) {}

                override fun onActivityStarted(activity: Activity) {}

                override fun onActivityResumed(activity: Activity) {}

                override fun onActivityPaused(activity: Activity) {}
            })
        }
    }

    override fun installHandler() {
        if (sdkHandlesExceptions) return

        CrashHandler.install(
            application,
            object : CrashCallback {
                override fun onCrash(throwable: Throwable) {
                    // The current thread is reported as the origin and is used only when
                    // forwarding to the previous handler.
                    dispatch(Thread.currentThread(), throwable)
                }
            }
        )
    }

    override fun uninstallHandler() {
        CrashHandler.uninstall(application)
    }

    override fun performRecovery(failureRecoverStrategy: RecoverStrategy) {
        if (sdkHandlesExceptions) return

        // Logged only when the SDK configuration supplied a logger.
        logger?.log(8192, TAG, "PERFORMING RECOVER STRATEGY $failureRecoverStrategy")

        // NO_OPERATION reaches the else branch and returns without calling CrashHandler.
        when (failureRecoverStrategy) {
            RecoverStrategy.RESTART_CURRENT_ACTIVITY -> CrashHandler.recover(RecoveryLevel.LEVEL_ONE, null)
            RecoverStrategy.CLOSE_CURRENT_ACTIVITY -> CrashHandler.recover(RecoveryLevel.LEVEL_TWO, null)
            RecoverStrategy.RESTART_APP -> CrashHandler.recover(RecoveryLevel.LEVEL_THREE, null)
            else -> return
        }
    }

    override fun register(component: ExceptionComponent) {
        if (sdkHandlesExceptions) return
        super.register(component)
    }

    override fun unregister(component: ExceptionComponent): Boolean {
        // Reports success when handling is disabled, as if the component had been removed.
        if (sdkHandlesExceptions) return true
        return super.unregister(component)
    }

    override fun start() {
        if (sdkHandlesExceptions) return
        super.start()
    }

    override fun stop() {
        if (sdkHandlesExceptions) return
        super.stop()
    }
}
