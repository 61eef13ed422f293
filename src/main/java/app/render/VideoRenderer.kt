/*
 * A WebRTC video sink that is set up on a shared EGL context and reports its events to a
 * RendererObserver.
 */
package app.render

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

interface VideoRenderer : VideoSink {
  fun initialize(sharedContext: EglBase.Context, rendererEvents: RendererObserver)

  fun setScalingType(type: RendererCommon.ScalingType)

  fun setMirror(mirror: Boolean)

  fun clearImage()

  fun release()
}
