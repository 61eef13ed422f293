package app.camera2

import android.content.Context
import android.hardware.camera2.CameraManager
import com.calmevo.collaboration_suite_utils.ContextRetainer
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoCapturer

internal class Camera2CapturerHolder : CameraCaptureController<VideoCapturer>() {

    var capturer: CameraVideoCapturer? = null
        private set

    /**
     * The system camera manager, read for the characteristics of the selected camera.
     */
    val cameraManager: CameraManager by lazy {
        ContextRetainer.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * Stores the given WebRTC video capturer as the Camera2 capturer
     */
    override fun setCapturer(vc: VideoCapturer?) {
        capturer = vc as CameraVideoCapturer?
    }
}
