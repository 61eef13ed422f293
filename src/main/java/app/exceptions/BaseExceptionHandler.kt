/*
 * Keeps a list of ExceptionComponents and, while running, routes uncaught throwables to the first
 * one that can handle them. For a handled throwable it broadcasts it within the app, lets the
 * component recover, then runs the subclass's performRecovery. Throwables no component handles go
 * to the default handler that was in place when start ran. Subclasses supply how the hook is
 * installed and how each strategy is carried out. Until start is called, dispatch drops
 * everything.
 */
package app.exceptions

import android.app.Application
import android.content.Intent
import crash.CrashHandler

/**
 * Base exception handler which intercepts all unexpected exceptions propagated through the various [ExceptionComponent]
 * registered to the handler and performs the required actions to recover from the exception.
 */
abstract class BaseExceptionHandler(val application: Application) {

    companion object {
        const val UNHANDLED_EXCEPTION_ACTION = "com.privator.android_sdk.PRIVATOR_UNHANDLED_EXCEPTION"
        const val THROWABLE_PAYLOAD = "throwable_payload"
    }

    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Registration order decides which component wins, since dispatch takes the first match.
     * register also rejects duplicates.
     */
    private val components: MutableList<ExceptionComponent> = mutableListOf()

    private var state: State = State.STOPPED

    /**
     * setPackage limits the broadcast to receivers in this app's own package, with the throwable
     * under THROWABLE_PAYLOAD.
     */
    private fun broadcast(e: Throwable) =
        application.sendBroadcast(Intent().apply {
            action = UNHANDLED_EXCEPTION_ACTION
            setPackage(application.packageName)
            putExtra(THROWABLE_PAYLOAD, e)
        })

    open fun register(component: ExceptionComponent) {
        if (!components.contains(component)) components.add(component)
    }

    open fun unregister(component: ExceptionComponent): Boolean = components.remove(component)

    abstract fun installHandler()

    abstract fun uninstallHandler()

    abstract fun performRecovery(failureRecoverStrategy: RecoverStrategy)

    protected fun dispatch(thread: Thread, throwable: Throwable) {
        if (state == State.STOPPED) return

        val recoverable = components.firstOrNull { it.canHandle(throwable) }
        var strategy = recoverable?.strategyFor(throwable)

        // Each broadcast sits in runCatching, so a failed broadcast cannot stop recovery. If the
        // component's recover throws, that failure is broadcast too and performRecovery still
        // runs.
        recoverable?.let { exceptionComponent ->
            runCatching { broadcast(throwable) }

            // When the crash handler's current level is 3 or higher, a restart strategy is
            // replaced by closing the activity.
            if (CrashHandler.getCurrentLevel() >= 3 && strategy == RecoverStrategy.RESTART_CURRENT_ACTIVITY)
                strategy = RecoverStrategy.CLOSE_CURRENT_ACTIVITY

            runCatching { exceptionComponent.recover(strategy!!, throwable) }
                .onFailure { runCatching { broadcast(it) } }

            performRecovery(strategy!!)
        }

        // The previous handler is null if none existed, so the throwable is then silently dropped.
        if (recoverable == null) previousHandler?.uncaughtException(thread, throwable)
    }

    open fun start() {
        state = State.RUNNING

        // Captured before installHandler runs, so it holds the handler that was in place before
        // this one.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()

        installHandler()
    }

    open fun stop() {
        state = State.STOPPED

        // Cleared so that nothing is forwarded after stopping.
        previousHandler = null

        uninstallHandler()
    }

    enum class State {
        RUNNING, STOPPED
    }
}
