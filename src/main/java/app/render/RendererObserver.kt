/*
 * WebRTC renderer events extended with a resolution callback that notifyDefault calls with all
 * zeros.
 */
package app.render

import org.webrtc.RendererCommon

interface RendererObserver : RendererCommon.RendererEvents {

  fun onResolutionChanged(width: Int, height: Int, rotation: Int)

  override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)

  // Reports an empty resolution
  fun notifyDefault() = onResolutionChanged(0, 0, 0)
}
