/*
 * Routes capturer state changes to the call activity. On its first start, a running capturer
 * refreshes the camera; later running states report a call change. A stopped state reports either
 * an error or a plain stop.
 */
package com.privator.android_sdk.call

import capture.Capturer
import device.hasStartedOnce
import device.setHasStartedOnce

internal class CapturerStateHandler(
                    private val capturer: Capturer,
                    private val activity: PrivatorCallActivity,
                ) {
                    fun handle(state: Capturer.State) {
                        // States that match none of these branches are ignored, because there is
                        // no final else.
                        if (state is Capturer.State.Running) {
                            if (capturer.hasStartedOnce()) activity.onCallChanged(capturer)
                            else activity.refreshCamera(capturer)
                            // The flag is set only after the check, so this Running state is
                            // judged by the earlier flag value and every later Running state goes
                            // to onCallChanged.
                            capturer.setHasStartedOnce(true)
                        } else if (state is Capturer.State.Stopped.Error) {
                            activity.reportCallError(capturer, Throwable(state.message))
                        } else if (state is Capturer.State.Stopped) {
                            activity.onCapturerStopped(capturer)
                        }
                    }
                }
