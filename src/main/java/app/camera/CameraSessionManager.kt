package app.camera

import app.capture.frame.FrameQuality

/**
 * A camera frame provider: the cameras it can open, the one in use, switching between them and
 * the capture format.
 */
interface CameraSessionManager {

    /** The front-facing cameras. */
    val devices: MutableList<CameraDevice.FrontCamera>

    var currentDevice: CameraDevice

    /** Switches to the other facing; [stateListener] hears how the switch ended. */
    fun withListener(stateListener: StateListener?): CameraSessionManager

    /** The supported format closest to [frameQuality]. */
    fun applyFormat(frameQuality: FrameQuality): FrameQuality
}
