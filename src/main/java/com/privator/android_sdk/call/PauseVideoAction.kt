package com.privator.android_sdk.call

import capture.Capturer
import videocapture.VideoController

/**
                         * @suppress
                         */
                        internal class PauseVideoAction(private val capturer: Capturer) : (VideoController) -> Any {
                            /**
                             * Pauses the held capturer, not the controller, for its video only
                             * (the microphone goes on); the pause call's result is returned.
                             */
                            override fun invoke(controller: VideoController): Any = capturer.pause {
                                video = true
                                audio = false
                            }
                        }
