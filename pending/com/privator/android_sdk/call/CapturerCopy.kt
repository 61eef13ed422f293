/*
 * Resets a screen video capturer by installing its default screen capturer first and then its
 * default video capturer.
 */
package com.privator.android_sdk.call

import app.camera.ScreenVideoCapturer

internal object CapturerCopy : (ScreenVideoCapturer) -> Unit {
    override fun invoke(videoCapturer: ScreenVideoCapturer) {
        videoCapturer.setScreenCapturer(videoCapturer.defaultScreenCapturer())
        videoCapturer.setVideoCapturer(videoCapturer.defaultVideoCapturer())
    }
}
