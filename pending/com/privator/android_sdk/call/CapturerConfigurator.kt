/*
 * Resets a screen video capturer by applying the options that the capturer itself reports as its
 * defaults.
 */
package com.privator.android_sdk.call

import capture.ScreenVideoCapturer

internal object CapturerConfigurator : (ScreenVideoCapturer) -> Unit {
            override fun invoke(capturer: ScreenVideoCapturer) {
                capturer.setOptions(capturer.getDefaultOptions())
            }
        }
