/*
 * Restores the default video capturer, then clears the screen capturer by setting it to null.
 */
package com.privator.android_sdk.call

import capture.ScreenVideoCapturer

internal object CapturerClear : (ScreenVideoCapturer) -> Unit {
    override fun invoke(videoCapturer: ScreenVideoCapturer) {
        videoCapturer.setVideoCapturer(videoCapturer.defaultVideoCapturer())
        videoCapturer.setScreenCapturer(null)
    }
}
