/*
 * Adds participant data to each call state event when contacts are loaded and stores it on the
 * activity. It then cancels the notification keyed by the hash code of the event's id.
 */
package com.privator.android_sdk.call

import kotlinx.coroutines.flow.FlowCollector
import callstate.CallStateEvent
import app.notification3.NotificationRegistry

internal class CallStateCollector(private val activity: PrivatorCallActivity) : FlowCollector<CallStateEvent> {
    override suspend fun emit(value: CallStateEvent) {
        var callStateEventHandled = value
        val contacts = activity.contacts
        if (contacts != null) {
            // If building the participant yields null, the event is kept as it was.
            callStateEventHandled = PrivatorCallActivity.buildParticipant(activity, callStateEventHandled, activity, PrivatorCallActivity.getSdkInstance(activity), contacts) ?: callStateEventHandled
        }
        PrivatorCallActivity.setCallState(activity, callStateEventHandled)
        NotificationRegistry.cancel(activity, callStateEventHandled.getId().hashCode())
    }
}
