package app.camera2

/**
 * Gives access to the Camera1 capturer holder whose open camera is read (e.g. for its zoom).
 */
internal interface CameraSource {
    val camera1Capturer: Camera1CapturerHolder
}
