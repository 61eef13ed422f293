/*
 * Chooses among three lazily built, shared FrameQuality values for camera capture.
 */
package app.call.device

import app.capture.frame.FrameQuality

internal object CaptureFormats {
  private val lowFormat: FrameQuality by lazy { FrameQuality(640, 480, 30) }
  private val highFormat: FrameQuality by lazy { FrameQuality(1280, 720, 30) }
  private val preCallFormat: FrameQuality by lazy { FrameQuality(1280, 960, 30) }

  /**
   * Smart glass takes priority over isInPreCall, so glasses get highFormat even before a call.
   */
  fun getCaptureFormat(isInPreCall: Boolean = false) = if (DeviceTypes.isSmartGlass) highFormat else if (isInPreCall) preCallFormat else lowFormat
}
