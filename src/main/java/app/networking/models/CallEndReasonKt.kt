/*
 * Converts between server end-reason strings and Call2.CallEndReason values in both directions.
 * Known strings map to fixed CallEndReasonBase objects. A null reason becomes a plain HungUp, and
 * an unknown string is kept by passing it into HungUp.
 */
package app.networking.models

import call2.Call2

fun String?.toCallEndReason(): Call2.CallEndReason {
    // Both "timeout" and "switching_user_timeout" map to Timeout, so converting back always gives
    // "timeout".
    return when(this) {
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

/**
 * The server name of an end reason, as [toCallEndReason] reads it back; null where the server has
 * none.
 */
fun Call2.CallEndReason.toReasonValue(): String? {
    // A HungUp reason returns its own description, whatever string that holds. Base reasons not
    // listed here return null.
    return when(this) {
        is Call2.CallEndReason.HungUp -> description
        Call2.CallEndReason.CallEndReasonBase.Timeout -> "timeout"
        Call2.CallEndReason.CallEndReasonBase.AnsweredOnAnotherCall -> "answered_on_another_call"
        Call2.CallEndReason.CallEndReasonBase.AnsweredOnAnotherDevice -> "answered_on_another_device"
        Call2.CallEndReason.CallEndReasonBase.UserDisconnected -> "user_disconnected"
        Call2.CallEndReason.CallEndReasonBase.DialTimeout -> "dial_timeout"
        else -> null
    }
}
