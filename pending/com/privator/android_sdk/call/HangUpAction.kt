package com.privator.android_sdk.call

internal class HangUpAction(private val activity: PrivatorCallActivity) : () -> Unit {
    override fun invoke() {
        // Invoking this runs the activity's file-sharing attachment.
        activity.attachFileSharingFeature()
    }
}
