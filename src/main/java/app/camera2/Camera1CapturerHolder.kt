package app.camera2

import android.hardware.Camera
import app.support.getValue
import app.support.lazy
import app.support.setValue
import org.webrtc.Camera1Capturer
import org.webrtc.Camera1Session
import org.webrtc.VideoCapturer

internal class Camera1CapturerHolder : CameraCaptureController<VideoCapturer>() {

    var capturer: Camera1Capturer? = null
        private set

    /**
     * This property holds the currently active session for a Camera1
     */
    private var currentSession: Camera1Session? by lazy {
        capturer?.currentSession as? Camera1Session
    }

    var camera: Camera? by lazy {
        // The !! throws if no Camera1 session is available when this is read.
        currentSession!!.camera
    }
        private set

    /**
     * Stores the given WebRTC video capturer as the Camera1 capturer
     */
    override fun setCapturer(
        vc: VideoCapturer?
    ) {
        // Accepts only a Camera1Capturer or null; any other capturer fails the cast.
        capturer = vc as Camera1Capturer?
    }

    /**
     * Resets the cached session and camera, then releases the base controller
     */
    override fun release() {
        // Cached session and camera are cleared before the base controller is released.
        currentSession = null
        camera = null
        super.release()
    }

}
