package app.camera

import app.capture.frame.FrameQuality

/**
 * A camera of the device, by its enumerator name, with the formats it can capture.
 */
sealed class CameraDevice {
    abstract val deviceName: String
    abstract val supportedFormats: List<FrameQuality>

    data class FrontCamera(
        override val deviceName: String,
        override val supportedFormats: List<FrameQuality>
    ) : CameraDevice()

    data class BackCamera(
        override val deviceName: String,
        override val supportedFormats: List<FrameQuality>
    ) : CameraDevice()
}
