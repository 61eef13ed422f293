/*
 * Installs a screen capturer built from the given intent and leaves the video capturer as it was.
 */
package com.privator.android_sdk.call

import android.content.Intent
import capture.ScreenVideoCapturer

internal class IntentCapturer(private val intent: Intent) : (ScreenVideoCapturer) -> Unit {
    override fun invoke(videoCapturer: ScreenVideoCapturer) {
        videoCapturer.setScreenCapturer(videoCapturer.screenCapturerFrom(intent))
    }
}
