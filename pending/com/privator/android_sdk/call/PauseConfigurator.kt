/*
 * Fills a pause scope with a reason built from the held capturer's current settings, and marks the
 * pause as not temporary.
 */
package com.privator.android_sdk.call

import capture.Capturer
import capture.CapturerPause

internal class PauseConfigurator(private val capturer: Capturer) : (Capturer.PauseScope) -> Unit {
        override fun invoke(pause: Capturer.PauseScope) {
            pause.reason = CapturerPause.fromSettings(capturer.getSettings())
            pause.isTemporary = false
        }
    }
