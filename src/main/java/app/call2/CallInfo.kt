package app.call2

import call.RecordingType
import call2.Call2.CallDirection
import call2.CallType
import java.io.Serializable

/**
 * What is known of a call from its start: id, direction, type, recording and the users in it.
 * Serializable, since CallModel parcels it.
 */
interface CallInfo : Serializable {
    val callId: String
    val direction: CallDirection
    val callType: CallType
    val recordingType: RecordingType

    /** Alias of the user who started the call. */
    val caller: String

    /** Aliases of the called users, without the caller; null when there are none. */
    val receivers: List<String>?
}

/**
 * The [CallInfo] built for a call when its notification is shown.
 */
data class CallInfoImpl(
    override val callId: String,
    override val direction: CallDirection,
    override val callType: CallType,
    val recordingMode: RecordingType,
    override val caller: String,
    override val receivers: List<String>?
) : CallInfo {
    override val recordingType: RecordingType get() = recordingMode
}
