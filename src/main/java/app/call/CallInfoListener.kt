package app.call

import call.CallInfoHolder
import call.CallRecordingState

/**
 * This is separate from CallEventListener: it carries informational text and recording state
 * rather than lifecycle changes.
 */
interface CallInfoListener {
    /**
     * Called when call info is received
     * @param call the [CallInfoHolder]
     * @param info the incoming information
     */
    fun onCallInfo(call: CallInfoHolder, info: String)

    /**
     * Called when a call event occurs
     * @param call the [CallInfoHolder]
     * @param state the event
     */
    fun onCallEvent(call: CallInfoHolder, state: CallRecordingState)
}
