/*
 * Stores each call state event on the activity as received, without adding participant data or
 * forwarding it.
 */
package com.privator.android_sdk.call

import kotlinx.coroutines.flow.FlowCollector
import callstate.CallStateEvent

internal class StateCollector(private val activity: PrivatorCallActivity) : FlowCollector<CallStateEvent> {

    override suspend fun emit(value: CallStateEvent) {
        PrivatorCallActivity.setCallState(activity, value)
    }
}
