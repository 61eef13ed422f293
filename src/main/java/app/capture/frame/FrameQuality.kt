/*
 * Capture width, height and frame rate, defaulting to 640x480 at 30 fps.
 */
package app.capture.frame

data class FrameQuality(
  val width: Int = 640,
  val height: Int = 480,
  val fps: Int = 30
) {
  companion object
}
