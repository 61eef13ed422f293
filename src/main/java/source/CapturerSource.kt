package source

import app.capture.frame.FrameQuality

/**
 * A frame provider whose capture format can be read and changed while it runs.
 */
interface CapturerSource {
    fun getCaptureFormat(): FrameQuality
    fun setCaptureFormat(frameQuality: FrameQuality)
}
