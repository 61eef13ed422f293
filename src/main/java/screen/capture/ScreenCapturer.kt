/*
 * Screen capture source that builds a ScreenVideoCapturer from the given intent and manages its
 * frame size. The format is computed once at construction, used when capture starts, and flipped
 * by a rotation listener registered in startCapture and removed in stopCapture. Capturer lifecycle
 * events arrive through a CaptureListener that release drops.
 */
package screen.capture

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager.DisplayListener
import app.capture.frame.FrameQuality
import app.capture.frame.dispose
import app.capture.frame.start
import app.capture.frame.stop
import org.webrtc.VideoCapturer
import source.CapturerSource
import z8.AsyncExecutor.callOnCoreThread
import z8.AsyncExecutor.runOnCoreThread
import ui.shared.AbstractCapturer

/**
 * Captures the device screen
 */
class ScreenCapturer(
    context: Context,
    val intent: Intent,
    capturer: ScreenVideoCapturer? = null
) : AbstractCapturer<ScreenVideoCapturer>(context, capturer), CapturerSource {

    var listener: CaptureListener? = DisplayCallback(this@ScreenCapturer)

    private var captureFormat: FrameQuality = createCaptureFormat(context)

    private var displayListener: DisplayListener? = null

    override fun getCaptureFormat(): FrameQuality = captureFormat

    override fun setCaptureFormat(frameQuality: FrameQuality) {
        if (captureFormat == frameQuality) return
        captureFormat = frameQuality
        runOnCoreThread {
            (capturer as ScreenVideoCapturer?)?.changeCaptureFormat(
                frameQuality.width,
                frameQuality.height,
                frameQuality.fps
            )
        }
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        // Each orientation flip swaps the current format, e.g. 720x1280 to 1280x720, applies it
        // and passes it to the observer.
        displayListener = registerRotationListener(context) {
            val format = getCaptureFormat().swapFormatIfNeeded { true }
            setCaptureFormat(format)
            observer?.attachRenderer(format)
        }
        // The arguments are ignored; capture starts with the stored format.
        super.startCapture(captureFormat.width, captureFormat.height, captureFormat.fps)
    }

    override fun stopCapture() {
        super.stopCapture()
        displayListener?.let { unregisterRotationListener(it) }
    }

    override fun release() {
        listener = null
        super.release()
    }

    /**
     * A listener cleared by release is recreated and stored here, so a rebuilt video capturer
     * still reports its events.
     */
    override fun createVideoCapturer(context: Context): VideoCapturer = callOnCoreThread {
        (listener ?: createListener(this@ScreenCapturer).also { listener = it }).let {
            ScreenVideoCapturer(intent, it)
        }
    }

    class DisplayCallback internal constructor(private val capturer: ScreenCapturer) : CaptureListener() {
        override fun onStart() {
            capturer.start()
        }

        override fun onStop() {
            capturer.stop()
        }

        override fun onDispose() {
            capturer.dispose()
        }
    }

    private fun createListener(capturer: ScreenCapturer) = DisplayCallback(capturer)
}
