package com.privator.android_sdk.call

import capture.Capturer
import videocapture.VideoController

/**
                                                 * @suppress
                                                 */
                                                internal class ResumeVideoAction(private val capturer: Capturer) : (VideoController) -> Any {
                                                    /**
                                                     * Resumes the held capturer rather than the passed
                                                     * controller, with both requested-capturer
                                                     * observation flags set true; returns whatever
                                                     * resume returns.
                                                     */
                                                    override fun invoke(controller: VideoController): Any = capturer.resume {
                                                        observeRequestedVideoCapturer = true
                                                        requestedVideoCapturerObserver = true
                                                    }
                                                }
