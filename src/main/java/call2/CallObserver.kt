package call2

/**
 * Entity which receives [Call2] signals.
 */
interface CallObserver {

    /**
     * Called when a dialed or joined call has been created on the server
     */

    fun onCallCreated(call: Call2)
    /**
     * Called when dialing or joining a call could not be started
     * @param [callId] the id of the call
     * @param [exception] information about the call status
     */
    fun onCallRequestFailed(callId: String, exception: CallException)
}
