/*
 * Restores both capturers of a screen video capturer to their defaults, the screen capturer before
 * the video capturer.
 */
package com.privator.android_sdk.call

import app.camera.ScreenVideoCapturer

internal object CapturerReset : (ScreenVideoCapturer) -> Unit {
    override fun invoke(videoCapturer: ScreenVideoCapturer) {
        videoCapturer.setScreenCapturer(videoCapturer.defaultScreenCapturer())
        videoCapturer.setVideoCapturer(videoCapturer.defaultVideoCapturer())
    }
}
