/*
 * Turns a capturer into an action over a video controller, so that capturer resumption can be
 * handed to code that runs actions with a controller.
 */
package com.privator.android_sdk.call

import capture.Capturer
import videocapture.VideoController

/**
                                                 * @suppress
                                                 */
                                                internal class ResumeVideoAction(private val capturer: Capturer) : (VideoController) -> Any {
                                                    /**
                                                     * Resumes the held capturer rather than the passed
                                                     * controller, for its video only; returns whatever
                                                     * resume returns.
                                                     */
                                                    override fun invoke(controller: VideoController): Any = capturer.resume {
                                                        // Only the video flag is set, with audio off, which
                                                        // matches the flags that the video-only pause action
                                                        // passes.
                                                        video = true
                                                        audio = false
                                                    }
                                                }
