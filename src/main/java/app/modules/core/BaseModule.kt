package app.modules.core

import android.content.Context
import app.exceptions.ExceptionComponent

/**
 * Base module
 *
 * @property context
 */
internal abstract class BaseModule(val context: Context, private val observer: ModuleObserver) : Module, ExceptionComponent {

    abstract fun handleError(throwable: Throwable)

    /**
     * The public setter bypasses updateStatus, so assigning directly notifies no observer.
     */
    override var status: ModuleStatus = ModuleStatus.DISCONNECTED

    /**
     * Marks the module as failed and reports [reason] to the observer.
     */
    protected fun fail(reason: Throwable) {
        // Status is set before onError, so the observer already sees FAILED. A repeated failure
        // reports onError but no second status change.
        updateStatus(ModuleStatus.FAILED)
        observer.onError(this, reason)
    }

    /**
     * Updates the status and notifies the observer; does nothing if the status is unchanged.
     */
    protected fun updateStatus(status: ModuleStatus) {

        // Returning early on equal status keeps onReady and onDisconnected from firing twice.
        if (this.status == status)
            return

        this.status = status
        observer.onStatusChanged(this, status)

        if (this.status == ModuleStatus.DISCONNECTED) {
            observer.onDisconnected(this)
        } else if (this.status == ModuleStatus.READY) {
            observer.onReady(this)
        }
    }
}
