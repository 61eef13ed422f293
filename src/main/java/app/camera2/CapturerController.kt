/*
 * Contract for holders that receive the capturer and the selected device name and are released on
 * stop; create picks the Camera1 holder when isLegacy, otherwise Camera2.
 */
package app.camera2

import org.webrtc.VideoCapturer

interface CapturerController<T: VideoCapturer> {

    fun setCapturer(
        vc: T?
    )

    fun selectDevice(
        deviceName: String
    )

    fun release()

    companion object {
        fun <T: VideoCapturer> create(
            isLegacy: Boolean
        ): CapturerController<T> {
            return if (isLegacy) Camera1CapturerHolder() as CapturerController<T>
            else Camera2CapturerHolder() as CapturerController<T>
        }
    }
}
