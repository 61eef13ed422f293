/*
 * Drives a frame provider and an optional renderer as a VideoController. initializeDevice
 * registers mListener, which turns the provider's started, stopped, failed and disposed events
 * into the matching video calls on this controller. Pause and resume act on capture and renderer
 * together, and release unregisters the listener and disposes both. Mute state comes from the
 * stream when one is set, otherwise from a local flag.
 */
package video

import app.capture.frame.FrameProvider
import app.capture.frame.FrameProviderObserver
import app.capture.frame.observers
import app.capture.frame.dispose as disposeCapture
import app.capture.frame.initialize as initializeCapture
import app.capture.frame.start as startCapture
import app.capture.frame.stop as stopCapture
import app.config.Stream
import app.video.controller.RendererController
import videocapture.VideoController
import videocapture.dispose as disposeVideo
import videocapture.fail as failVideo
import videocapture.start as startVideo
import videocapture.stop as stopVideo

class DefaultVideoController(
    private val mCapturer: FrameProvider,
    private val mVideoSurface: RendererController?,
    @JvmField var mStream: Stream?
) :
    VideoController {
    /**
     * Starts as true, so without a stream isReady reports false until setMuted changes it.
     */
    private var muted: Boolean = true

    /**
     * release removes whatever this field holds at that moment, so the registered instance must
     * stay here until then.
     */
    @JvmField
    var mListener: FrameProviderObserver = object : FrameProviderObserver {
        override fun onDisposed(capturer: FrameProvider) {
            this@DefaultVideoController.disposeVideo()
        }

        override fun onStopped(capturer: FrameProvider) {
            this@DefaultVideoController.stopVideo()
        }

        override fun onFailed(capturer: FrameProvider, e: FrameProvider.FrameProviderException) {
            this@DefaultVideoController.failVideo()
        }

        override fun onStarted(capturer: FrameProvider) {
            this@DefaultVideoController.startVideo()
        }
    }

    @Override
    override fun release() {
        mCapturer.observers.remove(mListener)
        mCapturer.disposeCapture()
        mVideoSurface?.dispose()
    }

    @Override
    override fun pauseCapture() {
        mCapturer.stopCapture()
        mVideoSurface?.stop()
    }

    @Override
    override fun resumeCapture() {
        mCapturer.startCapture()
        mVideoSurface?.start()
        // Example: with no stream and muted still true, isReady is false, so this clears the flag.
        if (!isReady()) {
            setMuted(false)
        }
    }

    @Override
    override fun initializeDevice() {
        if (mVideoSurface == null) {
            failVideo()
        } else {
            // The listener is registered before initialization, so events raised from then on
            // reach it.
            mCapturer.observers.add(mListener)
            mVideoSurface.initialize()
            mCapturer.initializeCapture(mVideoSurface)
        }
    }

    // Without a stream the locally stored flag is used; otherwise the stream's state decides.
    override fun isReady(): Boolean {
        val stream = mStream
        // With a null stream, takeIf keeps !muted and the elvis is skipped. With a stream, takeIf
        // gives null and the stream's flag is read instead, and any exception counts as not ready.
        return (!muted).takeIf { stream == null }
            ?: runCatching { !stream!!.videoMuted }.getOrDefault(false)
    }

    override fun handleFailure() {
        release()
    }

    @Override
    override fun setMuted(value: Boolean) {
        // The local flag is stored even when a stream exists, though isReady then ignores it.
        muted = value
        mStream?.muteVideo(muted)
    }

    override val capturer: FrameProvider
        get() = mCapturer

    override val surface: RendererController?
        get() = mVideoSurface
}
