package call

import app.call2.CallInfo

/**
 * Exposes a call's info together with its current recording state.
 */
interface CallInfoHolder {

    /**
     *  The state of this call recording.
     */
    val recordingState: CallRecordingState

    val callInfo: CallInfo
}
