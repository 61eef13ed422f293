package ui.shared

import android.content.Context
import app.capture.frame.FrameProvider
import app.capture.frame.FrameQuality
import app.capture.frame.initialize as initializeProvider
import app.capture.frame.stop as stopProvider
import app.video.controller.RendererController
import app.webrtc.video.LocalVideoTrack
import org.webrtc.VideoCapturer
import videocapture.SnapshotListener

/**
 * A frame provider over a WebRTC [VideoCapturer]: the capturer is created by the subclass when the
 * provider is initialized with its renderer, feeds that renderer's video source, and follows the
 * provider's start, stop and release.
 */
abstract class AbstractCapturer<T : VideoCapturer>(val context: Context, capturer: T?) : FrameProvider {

    /** The WebRTC capturer; null until [initialize] creates it and after [release]. */
    var capturer: T? = capturer
        private set

    /** The renderer the frames go to, set by [initialize]. */
    protected var observer: RendererController? = null

    private var format = FrameQuality()

    override val quality: FrameQuality get() = format

    /** Creates the WebRTC capturer this provider drives. */
    abstract fun createVideoCapturer(context: Context): VideoCapturer?

    override fun onInitialize(renderer: RendererController) {
        initialize(renderer)
    }

    /** Creates the capturer and binds it to the renderer's video source. */
    @Suppress("UNCHECKED_CAST")
    open fun initialize(rendererController: RendererController) {
        if (state != FrameProvider.State.INITIALIZING) return initializeProvider(rendererController)
        observer = rendererController
        val created = capturer ?: (createVideoCapturer(context) as T?).also { capturer = it }
        val track = rendererController as? LocalVideoTrack ?: return
        created?.initialize(track.getSurfaceTextureHelper(), context.applicationContext, track.capturerObserver)
    }

    open fun stop() = stopProvider()

    override fun startCapture(width: Int, height: Int, fps: Int) {
        capturer?.startCapture(width, height, fps)
        super.startCapture(width, height, fps)
    }

    override fun stopCapture() {
        capturer?.stopCapture()
        super.stopCapture()
    }

    override fun release() {
        capturer?.dispose()
        capturer = null
        observer = null
        super.release()
    }

    /** Applies [quality] to the running capturer. */
    override fun setQuality(quality: FrameQuality) {
        format = quality
        if (state == FrameProvider.State.STARTED) capturer?.changeCaptureFormat(quality.width, quality.height, quality.fps)
    }

    /** The next frame the renderer shows goes to [callback]. */
    override fun setCallback(callback: SnapshotListener) {
        observer?.addListener(callback)
    }
}
