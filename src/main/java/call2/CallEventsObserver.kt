package call2

import app.webrtc.session.RoomToken

/**
 * Entity which receives [Call2] event signals.
 * Added/ Removed through [Call2.addCallEventsObserver] and [Call2.removeCallEventsObserver]
 */
interface CallEventsObserver {

    /**
     * Called with the call's [Call2.RecordingState]
     * @param [call] represent the [Call2]
     * @param [recordingState] the [Call2.RecordingState]
     */
    fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState)

    /**
     * Called when a call ends
     * @param [call] represent the [Call2]
     * @param [reason] the call [Call2.CallEndReason]
     */
    fun onCallEnded(call: Call2, reason: Call2.CallEndReason)

    /**
     * Called when a call connects
     */
    fun onCallConnected()

    /**
     * Called when a call has state changes
     * @param [call] represent the [Call2]
     * @param [state] the current [Call2.CallState]
     */
    fun onCallStatusChanged(call: Call2, state: Call2.CallState)

    /**
     * Called when a call encounters errors
     * @param [call] represent the [Call2]
     * @param [exception] the [CallBaseException]
     */
    fun onCallError(call: Call2, exception: CallBaseException)

    /**
     * Called on receiving the call [RoomToken]
     * @param [call] represent the [Call2]
     * @param [token] the call [RoomToken]
     */
    fun onCustomEvent(call: Call2, token: RoomToken)
}
