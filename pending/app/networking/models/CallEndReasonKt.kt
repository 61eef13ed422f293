package app.networking.models

import call2.Call2

/**
 * Maps a server end-reason string to a call end reason; both "timeout" and
 * "switching_user_timeout" become Timeout.
 */
fun String?.toCallEndReason(): Call2.CallEndReason {
    return when(this) {
        // A missing reason counts as an ordinary hang-up; unknown strings keep their text inside
        // HungUp.
        null -> Call2.CallEndReason.HungUp()
        "timeout" -> Call2.CallEndReason.CallEndReasonBase.Timeout
        "hangup" -> Call2.CallEndReason.HungUp()
        "answered_on_another_call" -> Call2.CallEndReason.CallEndReasonBase.AnsweredOnAnotherCall
        "switching_user_timeout" -> Call2.CallEndReason.CallEndReasonBase.Timeout
        "answered_on_another_device" -> Call2.CallEndReason.CallEndReasonBase.AnsweredOnAnotherDevice
        "user_disconnected" -> Call2.CallEndReason.CallEndReasonBase.UserDisconnected
        "dial_timeout" -> Call2.CallEndReason.CallEndReasonBase.DialTimeout
        else -> Call2.CallEndReason.HungUp(this)
    }
}
