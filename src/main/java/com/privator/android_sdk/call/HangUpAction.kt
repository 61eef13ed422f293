package com.privator.android_sdk.call

internal class HangUpAction(private val activity: PrivatorCallActivity) : () -> Unit {
    override fun invoke() {
        // Invoking this hangs up the call shown and closes the screen.
        activity.hangUp()
    }
}
