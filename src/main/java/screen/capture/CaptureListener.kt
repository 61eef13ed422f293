package screen.capture

/**
 * Told when the screen capture of a [ScreenVideoCapturer] starts, stops (also when the user or
 * the system ends the media projection) and is disposed.
 */
abstract class CaptureListener {
    abstract fun onStart()

    abstract fun onStop()

    abstract fun onDispose()
}
