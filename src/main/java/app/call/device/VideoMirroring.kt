package app.call.device

import app.camera.CameraDevice
import app.camera.CameraSessionManager
import videocapture.VideoController

/**
 * True when the video comes from a front camera, whose picture is shown mirrored.
 */
internal fun VideoController?.isMirrored(): Boolean =
    (this?.capturer as? CameraSessionManager)?.currentDevice is CameraDevice.FrontCamera
