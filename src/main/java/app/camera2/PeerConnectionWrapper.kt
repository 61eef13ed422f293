/*
 * Drives SDP negotiation for one PeerConnection by handing the connection, constraints and
 * callbacks to a fresh local or remote SDP observer on each call. Offer creation and ICE restart
 * both start a new local observer with a null description. setRemoteDescription passes the given
 * description to a remote observer. The companion holds camera helpers used by the capturer: it
 * converts capture formats to FrameQuality and lists camera names, dropping cameras that fail the
 * usability check.
 */
package app.camera2

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import app.capture.frame.FrameQuality
import app.mapping.StreamMappers
import app.webrtc.peer.PeerObserver
import app.webrtc.session.SessionCallback
import app.webrtc.sdp.LocalSdpObserver
import app.webrtc.sdp.PeerSession
import app.webrtc.sdp.RemoteSdpObserver
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class PeerConnectionWrapper(
    private val peerConnection: PeerConnection,
    private val constraints: MediaConstraints,
    private val callback: SessionCallback?,
    private val streamMappers: StreamMappers?,
    private val observer: PeerObserver,
) : PeerSession {

    override fun createOffer() {
        LocalSdpObserver(
                peerConnection = peerConnection,
                constraints = constraints,
                sessionCallback = callback,
                streamMappers = streamMappers,
                callback = observer
        ).init(null)
    }

    override fun restartIce() {
        // restartIce is called on the connection before the new local observer starts.
        peerConnection.restartIce()
        LocalSdpObserver(
                peerConnection = peerConnection,
                constraints = constraints,
                sessionCallback = callback,
                streamMappers = streamMappers,
                callback = observer
        ).init(null)
    }

    override fun setRemoteDescription(
        sessionDescription: SessionDescription?
    ) {
        RemoteSdpObserver(
            peerConnection = peerConnection,
            constraints = constraints,
            sessionCallback = callback,
            callback = observer
        ).init(sessionDescription)
    }

    companion object {
        fun toFrameQuality(captureFormat: CameraEnumerationAndroid.CaptureFormat): FrameQuality {
            // Framerate ranges may be scaled by 1000, so values at or above 1000 are divided:
            // 30000 becomes 30 and 30 stays 30. Integer division truncates, so 29970 becomes 29.
            val framerate = captureFormat.framerate.max.let { if (it >= 1000) it / 1000 else it }
            return FrameQuality(captureFormat.width, captureFormat.height, framerate)
        }

        /**
         * Before API 23, every camera counts as usable. From API 23, a camera needs PRIVATE-format
         * output in its stream configuration map, and a missing map counts as unusable. From API
         * 29, a monochrome or near-infrared color filter also rules a camera out.
         */
        private fun isCameraUsable(context: Context, id: String): Boolean {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val chars = cm.getCameraCharacteristics(id)
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val outputSupported = map?.isOutputSupportedFor(ImageFormat.PRIVATE) == true
            val color = chars.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)
            val invalidColor =
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                        (color == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO ||
                                color == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR)
            return outputSupported && !invalidColor
        }

        /**
         * Any exception during filtering makes the result fall back to the enumerator's full,
         * unfiltered name list.
         */
        fun listDeviceNames(enumerator: CameraEnumerator, context: Context): Array<String> = runCatching {
            buildList {
                // Each Camera1 name is matched to a numeric index by rebuilding the name from that
                // camera's info. If nothing matches, -1 is used, and it goes to the usability
                // check as an id string.
                if (enumerator is Camera1Enumerator) {
                    enumerator.deviceNames.forEach { name ->
                        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { idx ->
                            val info = Camera.CameraInfo()
                            Camera.getCameraInfo(idx, info)
                            name == "Camera $idx, Facing ${if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) "front" else "back"}, Orientation ${info.orientation}"
                        } ?: -1
                        if (isCameraUsable(context, cameraId.toString())) add(name)
                    }
                } else {
                    // Camera2 names are passed directly as camera ids to the usability check.
                    enumerator.deviceNames.forEach { name ->
                        if (isCameraUsable(context, name)) add(name)
                    }
                }
            }
        }.getOrNull()?.toTypedArray() ?: enumerator.deviceNames
    }

}
