package app.call

import app.modules.core.Module
import call.CallInfoHolder
import call.VisibilityState

/**
 * Implementations only need showCallById, because showCall forwards to it by default using the id
 * of the wrapped call.
 */
interface CallScreen : Module {

    /**
     * Is call screen running?
     *
     * @return true if it's running, false otherwise
     */
    fun isRunning(): Boolean

    /**
     * The latest call created, null in case of never started or already finished.
     */
    fun getCurrentCall(): CallInfoHolder?

    /**
     * Add a call event listener
     *
     * @param listener [app.call.CallEventListener]
     */
    fun addListener(listener: CallEventListener)

    /**
     * Remove a call event listener
     *
     * @param listener [app.call.CallEventListener]
     */
    fun removeListener(listener: CallEventListener)

    /**
     * Entry point for showing exiting call screen.
     *
     * @param callId String
     * @param callModuleDisplayMode the type of PrivatorCall UI
     */
    fun showCallById(callId: String, callModuleDisplayMode: VisibilityState)

    /**
     * Entry point for showing a new instance of call screen.
     *
     * @param call CallInfoHolder
     * @param callDisplayMode the type of PrivatorCall UI
     */
    fun showCall(
        call: CallInfoHolder,
        callDisplayMode: VisibilityState
    ) = showCallById(call.callInfo.callId, callDisplayMode)
}
