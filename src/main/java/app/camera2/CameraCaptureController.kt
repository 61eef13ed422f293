/*
 * Camera capture base: release() resets zoom to 1 and flags capture as disposed, and
 * selectDevice() releases before switching cameras.
 */
package app.camera2

import app.zoom.ScaleController
import org.webrtc.VideoCapturer

abstract class CameraCaptureController<T : VideoCapturer> : CapturerController<T> {
    internal val scaleController by lazy { ScaleController.Factory.create(this) }
    private val stateHandle by lazy { CaptureStateHolder.create(this) }
    private var selectedCamera: String = ""
    override fun release(){
        scaleController.scale.value = 1f
        stateHandle.disposedState.value = true
    }

    final override fun selectDevice(device: String){
        // The old camera is cleared first, and the disposed flag returns to false only after zoom
        // is reset for the new id.
        release()
        selectedCamera = device
        scaleController.reset(selectedCamera)
        stateHandle.disposedState.value = false
    }
}
