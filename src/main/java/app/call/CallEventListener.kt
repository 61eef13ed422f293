package app.call

import call.CallInfoHolder

/**
 * CallEventObserver extends this interface as well, so an observer can be passed wherever a single
 * listener is expected.
 */
interface CallEventListener {
    /**
     * Called in case of an error occurred during managing operations specific to [CallInfoHolder] instance.
     * @param call the [CallInfoHolder] taken into account
     * @param error [CallException] the error
     */
    fun onCallError(call: CallInfoHolder, error: CallException)

    /**
     * Called when the ongoing call is started
     * @param call the [CallInfoHolder]
     */
    fun onCallStarted(call: CallInfoHolder)

    /**
     * Called when the call is connected for the first time, the first participant entered in call
     * @param call the [CallInfoHolder]
     */
    fun onCallConnected(call: CallInfoHolder)
    /**
     * Called when the call ended
     * @param call the [CallInfoHolder]
     */
    fun onCallEnded(call: CallInfoHolder)

}
