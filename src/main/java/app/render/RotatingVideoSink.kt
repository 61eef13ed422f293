/*
 * Forwards frames to a weakly held sink. With rotation enabled, it sends one substitute frame
 * built by rotateFrame and then drops every frame until rotation is turned off. All methods
 * synchronize on the instance, so a setter never runs in the middle of onFrame.
 */
package app.render

import android.graphics.Matrix
import java.lang.ref.WeakReference
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class RotatingVideoSink : VideoSink {

  /**
   * The sink is held weakly, so it can be garbage-collected, and after that frames go nowhere.
   */
  private var sinkRef: WeakReference<VideoSink>? = null

  private var rotationEnabled: Boolean = false

  private var rotated: Boolean = false

  // Builds an empty texture frame, swapping width and height for 90/270 degree rotations
  private fun rotateFrame(videoFrame: VideoFrame): VideoFrame {
    val rotated = (videoFrame.rotation == 270 || videoFrame.rotation == 90)
    // For rotation 90, a rotatedWidth of 480 and a rotatedHeight of 640 give a 640x480 buffer.
    val width = if (rotated) videoFrame.rotatedHeight else videoFrame.rotatedWidth
    val height = if (rotated) videoFrame.rotatedWidth else videoFrame.rotatedHeight
    val buffer = TextureBufferImpl(
      width, height,
      VideoFrame.TextureBuffer.Type.RGB,
      0,
      Matrix(),
      null,
      null,
      null
    )
    return VideoFrame(buffer, videoFrame.rotation, videoFrame.timestampNs)
  }

  @Synchronized
  fun setRotationEnabled(enabled: Boolean) {
    rotationEnabled = enabled
    // Disabling resets the flag, so enabling again lets one more substitute frame through.
    if (rotationEnabled.not()) rotated = false
  }


  @Synchronized
  fun setSink(sink: VideoSink?) {
    sinkRef = if (sink != null) WeakReference(sink) else null
  }

  @Synchronized
  override fun onFrame(videoFrame: VideoFrame) {
    if (sinkRef == null) return
    if (rotationEnabled) {
      if (rotated) return
      sinkRef?.get()?.onFrame(rotateFrame(videoFrame))
      rotated = true
    } else {
      sinkRef?.get()?.onFrame(videoFrame) ?: return
    }
  }
}
