/*
 * Receives call state events, adds participant data to each one when contacts are loaded, and
 * stores it on the activity. It forwards the event only when there is no active call controller.
 */
package com.privator.android_sdk.call

import kotlinx.coroutines.flow.FlowCollector
import callstate.CallStateEvent

internal class ActivityStateCollector(private val activity: PrivatorCallActivity) : FlowCollector<CallStateEvent> {
    override suspend fun emit(value: CallStateEvent) {
        var state = value
        val contacts = activity.contacts
        if (contacts != null) {
            state = PrivatorCallActivity.buildParticipant(activity, state, activity, PrivatorCallActivity.getSdkInstance(activity), contacts) ?: state
        }
        PrivatorCallActivity.setCallState(activity, state)
        val sdk = activity.callController
        // An active controller stops the forwarding. A null controller or an inactive one lets the
        // event through.
        if (sdk != null && sdk.isActive()) return
        PrivatorCallActivity.onCallEventForwarded(activity, activity, state)
    }
}
