package app.camera2

/**
 * Capture state of a Camera1 capturer.
 */
internal class Camera1CaptureState(val controller: Camera1CapturerHolder) : CaptureStateHolder()

/**
 * Capture state of a Camera2 capturer.
 */
internal class Camera2CaptureState(val controller: Camera2CapturerHolder) : CaptureStateHolder()
