/*
 * Sends a broadcast carrying the activity's display name, read at the moment of invocation.
 */
package com.privator.android_sdk.call

import app.call.device.BroadcastSender

internal class ShowAction(private val activity: PrivatorCallActivity) : () -> Unit {
    override fun invoke() {
        BroadcastSender.send(activity, PrivatorCallActivity.getDisplayName(activity))
    }
}
