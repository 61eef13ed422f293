package app.webrtc.video

import android.os.Handler
import app.capture.frame.FrameQuality
import app.media.sources.deliverFrame
import app.media.sources.MediaSourceCache
import app.media.sources.SnapshotVideoFrameProcessor
import app.media.sources.SurfaceTextureHelperRegistry
import app.rtc.WebRtcFactories
import app.video.controller.RendererController
import frameprocessing.YuvFrameProcessor as FrameSink
import z8.AsyncExecutor.runOnCoreThread
import videocapture.SnapshotListener
import videocapture.YuvSnapshot
import org.webrtc.CapturerObserver
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Drives one local video track and its cached VideoSource through a state machine. The states run
 * UNINITIALIZED, INITIALIZED, STARTED and STOPPED, and end in DISPOSED. Every lifecycle call and
 * frame request is queued with runOnCoreThread, so state checks and changes happen on that thread.
 * Frames from setCallback are posted to the SurfaceTextureHelper's handler and fed into the
 * source's capturer observer. The snapshot processor, installed on the source, serves snapshot
 * listeners and passes frames to the sink set by setRenderer.
 */
class LocalVideoTrack(
    id: String,
    private val mediaStream: MediaStream,
    private val isScreencast: Boolean,
    private val peerConnectionFactory: PeerConnectionFactory
) : RendererController {

    /**
     * This key is shared by MediaSourceCache and SurfaceTextureHelperRegistry, so tracks built
     * with the same id share one source and one helper.
     */
    val sourceId = "ARDAMSv_$id"
    private var videoTrack: VideoTrack? = null
    private var renderer: FrameSink? = null
    /**
     * Only initialize leaves UNINITIALIZED. start works from INITIALIZED or STOPPED, stop only
     * from STARTED, and dispose from any state except UNINITIALIZED and DISPOSED.
     */
    var state: RendererController.RendererState = RendererController.RendererState.UNINITIALIZED
    private var outputFormat = FrameQuality()

    /**
     * Returns the cached source if there is one. Otherwise it creates a source, installs the
     * snapshot processor on it and caches it under sourceId, so a later call finds it.
     */
    private fun obtainVideoSource(): VideoSource {
        return MediaSourceCache.getSource(sourceId) as VideoSource?
            ?: peerConnectionFactory.createVideoSource(isScreencast).also {
                // The first access to processor builds it with getHandler(), so creating a source
                // also creates or refreshes the surface texture helper.
                it.setVideoProcessor(processor)
                MediaSourceCache.putSource(sourceId, it)
            }}

    // Reuses the cached helper while its thread is still alive, otherwise creates a new one.
    fun getSurfaceTextureHelper(): SurfaceTextureHelper {
        var helper = SurfaceTextureHelperRegistry.getHelper(sourceId)
        if (helper == null || !helper.handler.looper.thread.isAlive) {
            // The non-null assertion throws if the shared EGL base has no context yet.
            helper = SurfaceTextureHelper.create(sourceId, WebRtcFactories.eglBase.eglBaseContext!!)
            SurfaceTextureHelperRegistry.putHelper(sourceId, helper)
        }
        return helper
    }

    override fun attachRenderer(outputFormat: FrameQuality) {
        // A repeated request with an equal format does nothing, and the source keeps its current
        // adaptation.
        if(this.outputFormat == outputFormat) return
        this.outputFormat = outputFormat
        // This runs in any state, and it creates and caches a source if none exists yet.
        runOnCoreThread { obtainVideoSource().adaptOutputFormat(outputFormat.width, outputFormat.height, outputFormat.fps) }
    }

    /**
     * The processor is built once with the handler that is current at that moment, and it keeps
     * that handler even if a dead helper is replaced later.
     */
    private val processor by lazy { SnapshotVideoFrameProcessor(getHandler()) }

    override fun addListener(listener: SnapshotListener) {
        runOnCoreThread {
            // Outside STARTED the listener is dropped and never called.
            if (state != RendererController.RendererState.STARTED) return@runOnCoreThread
            processor.capture(listener)
        }
    }

    override fun dispose() {
        runOnCoreThread {
            // Makes dispose a no-op before initialize and on repeated calls.
            if (state == RendererController.RendererState.UNINITIALIZED || state == RendererController.RendererState.DISPOSED) return@runOnCoreThread
            state = RendererController.RendererState.DISPOSED
            processor.dispose()
            // Each release is wrapped so that a throwing dispose does not skip the cache removal
            // and helper cleanup that follow.
            runCatching { videoTrack?.dispose() }
            // Taking the source out of the cache means a later obtainVideoSource builds a fresh
            // one.
            runCatching { MediaSourceCache.takeSource(sourceId)?.dispose() }
            videoTrack = null
            val helper = SurfaceTextureHelperRegistry.takeHelper(sourceId)
            // Pending frame posts are cleared before the helper is disposed, so queued deliveries
            // never run on a released helper.
            helper?.handler?.removeCallbacksAndMessages(null)
            helper?.dispose()
        }
    }

    override fun initialize() {
        runOnCoreThread {
            if (state != RendererController.RendererState.UNINITIALIZED) return@runOnCoreThread
            // The track id equals sourceId, and the source comes from the cache when one is
            // present.
            videoTrack = peerConnectionFactory.createVideoTrack(sourceId, obtainVideoSource())
            mediaStream.addTrack(videoTrack)
            state = RendererController.RendererState.INITIALIZED
        }
    }

    /**
     * Returns the current output format, not the sink.
     */
    override fun getRenderer(): FrameQuality {
        return outputFormat
    }

    override fun setCallback(callback: YuvSnapshot) {
        runOnCoreThread {
            if (state != RendererController.RendererState.STARTED) return@runOnCoreThread
            if (!getHandler().looper.thread.isAlive) return@runOnCoreThread
            getHandler().post {
                // The checks are repeated inside the post because state or the handler thread may
                // change between posting and running.
                if (state != RendererController.RendererState.STARTED) return@post
                if (!getHandler().looper.thread.isAlive) return@post
                // When the source has no capturer observer, the safe call drops the delivered
                // frame.
                deliverFrame(callback, getHandler()) { capturerObserver?.onFrameCaptured(it) }
            }
        }
    }

    override fun getHandler(): Handler = getSurfaceTextureHelper().handler

    override fun setRenderer(sink: FrameSink?) {
        // The previous sink is disposed before replacement, and passing null clears it from both
        // this track and the processor.
        renderer?.dispose()
        renderer = sink
        processor.frameProcessor = sink
    }

    /**
     * Each read goes through obtainVideoSource, so reading this property can create and cache a
     * source.
     */
    val capturerObserver: CapturerObserver? get() = obtainVideoSource().capturerObserver
    override fun start() {
        runOnCoreThread {
            if (state != RendererController.RendererState.INITIALIZED && state != RendererController.RendererState.STOPPED) return@runOnCoreThread
            state = RendererController.RendererState.STARTED
        }
    }

    override fun stop() {
        runOnCoreThread {
            if (state != RendererController.RendererState.STARTED) return@runOnCoreThread
            state = RendererController.RendererState.STOPPED
            // Cancels snapshot captures still pending in the processor, so no listener receives a
            // frame after stop.
            processor.cancelPending()
        }
    }


}
