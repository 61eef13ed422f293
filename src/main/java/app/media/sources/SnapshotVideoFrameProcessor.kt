/*
 * Sits between a WebRTC capturer and its sink: frames pass unchanged when no frameProcessor is
 * set, otherwise they go one at a time through it on a single-thread executor, and the result
 * reaches the sink on the handler thread. Separately, capture() subscribes a one-shot collector to
 * frameFlow, which arms captureRequested. The next adapted frame then becomes a YuvSnapshot,
 * possibly after the processor's bitmap step, and the listener receives it on the main thread.
 * captureRequested, captureJob and processing are shared between the capture, executor and handler
 * threads.
 */
package app.media.sources

import android.os.Handler
import app.config.Configuration
import frameprocessing.YuvFrameProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import videocapture.SnapshotListener
import videocapture.YuvSnapshot
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class SnapshotVideoFrameProcessor(private val handler: Handler) : VideoProcessor{

    /**
     * No replay or buffer: an emit with no subscriber is lost, which is why the request is only
     * armed once a collector has subscribed.
     */
    private val frameFlow = MutableSharedFlow<Result<YuvSnapshot>>()
    private var captureJob: Job? = null
    private val captureRequested = AtomicBoolean(false)

    /**
     * Volatile because it is set on the capture thread and cleared on the executor or handler
     * thread.
     */
    @Volatile private var processing = false
    var frameProcessor: YuvFrameProcessor? = null
    private var sink: VideoSink? = null

    private val scope by lazy { CoroutineScope(Dispatchers.Default) }
    /**
     * The first queued task raises the worker thread's priority; the same executor is also handed
     * to processor.process.
     */
    private val executor by lazy { Executors.newSingleThreadExecutor().apply {
        submit { Thread.currentThread().priority = Thread.MAX_PRIORITY }
    } }


    override fun onCapturerStarted(success: Boolean) {}

    /**
     * Stopping the capturer withdraws any pending snapshot request so a later restart does not
     * fire it.
     */
    override fun onCapturerStopped() {
        captureRequested.set(false)
        captureJob?.cancel()
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        val processor = frameProcessor
        if (processor == null) {
            sink?.onFrame(frame)
            return
        }
        // Only one frame is processed at a time; frames arriving meanwhile are skipped
        if (!processing) {
            processing = true
            runCatching {
                frame.retain()
                // If submit throws, for example after the executor is shut down, the retain is
                // undone and the flag cleared so later frames are not skipped forever.
                executor.submit { processFrame(frame, processor) }
            }.onFailure {
                frame.release()
                processing = false
            }
        }
    }

    override fun onFrameCaptured(frame: VideoFrame, parameters: VideoProcessor.FrameAdaptationParameters) {

        // compareAndSet consumes the request atomically, so only one frame can serve it even under
        // concurrent delivery.
        if (captureRequested.compareAndSet(true, false)) {
            // While an earlier snapshot job runs, the request is already consumed and this frame
            // is not used.
            if (captureJob?.isActive == true) return
            // Retained before the launch: the capturer releases the frame once this call returns.
            frame.retain()
            // ATOMIC start means the body runs even if cancelled before dispatch, so the retained
            // frame still reaches a release.
            captureJob = scope.launch(start = CoroutineStart.ATOMIC) {
                val processor = frameProcessor
                if (processor != null) {
                    val yuvData = toYuvData(frame)
                    if (yuvData != null) {
                        // A non-null bitmap is turned into a frame on the handler thread; a null
                        // bitmap falls back to the original frame.
                        processor.process(yuvData, executor) { bitmap ->
                            if (bitmap != null) {
                                handler.post {
                                    val frame = bitmapToFrame(bitmap, handler = handler)
                                    frame?.let { startConversion(toFrameData(it)!!) }
                                    frame?.release()
                                }
                            } else startConversion(toFrameData(frame)!!)
                            frame.release()
                        }
                        return@launch
                    }
                }
                // Reached with no processor or when YUV conversion returned null; any failure
                // becomes a failed result so the listener still hears back.
                try {
                    val yuvData: YuvSnapshot = toFrameData(frame)!!
                    startConversion(yuvData)
                } catch (e: Throwable) {
                    scope.launch { frameFlow.emit(Result.failure(e)) }
                } finally {
                    frame.release()
                }
            }
        }

        // The snapshot path runs alongside normal delivery: the default interface implementation
        // adapts the frame and passes it on to the single-argument overload.
        super.onFrameCaptured(frame, parameters)
    }

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    /**
     * The flag is set once the collector has subscribed. take(1) ends collection after the first result.
     */
    fun capture(listener: SnapshotListener) {
        // Cancels an in-flight snapshot job before arming a new request.
        captureJob?.cancel()
        Configuration.logger?.verbose(16, message = "Request frame capture")
        frameFlow
            .onSubscription { captureRequested.set(true) }
            .take(1)
            .onEach { result ->
                result.onSuccess { yuvData ->
                    Configuration.logger?.debug(16, message = "Frame converted to yuv image")
                    // Listener callbacks always run on the main thread, for success and failure
                    // alike.
                    withContext(Dispatchers.Main) {
                        listener.onSnapshotReady(yuvData)
                    }
                }.onFailure { exception ->
                    Configuration.logger?.warn(16, message = "Converting frame from bytebuffer to yuv image failed with reason=${exception.message.toString()}")
                    withContext(Dispatchers.Main) {
                        listener.onSnapshotSaved(exception.message ?: "Error while converting to Yuv format.")
                    }
                }
            }
            .launchIn(scope)
    }

    private fun startConversion(yuvData: YuvSnapshot): Job {
        return scope.launch {
            frameFlow.emit(Result.success(yuvData))
            frameFlow.resetReplayCache()
        }
    }

    /**
     * Runs on the executor; every exit path releases the retained frame and clears processing,
     * which lets the next frame in.
     */
    private fun processFrame(frame: VideoFrame, processor: YuvFrameProcessor) {
        val yuvData = toYuvData(frame)
        if (yuvData == null) {
            sink?.onFrame(frame)
            frame.release()
            processing = false
            return
        }
        processor.process(yuvData, executor) { processedBitmap ->
            handler.post {
                var finalFrame: VideoFrame? = null
                if (processedBitmap != null) {
                    val validBitmap = processedBitmap.takeIf { !it.isRecycled }
                    finalFrame = validBitmap?.let { textureFromBitmap(it, handler, timestamp = frame.timestampNs) }
                }
                // Falls back to the unprocessed frame when the bitmap is null or already recycled.
                sink?.onFrame(finalFrame ?: frame)
                finalFrame?.release()
                frame.release()
                processing = false
                // Recycled only after the sink has consumed the frame built from it.
                processedBitmap?.recycle()
            }
        }
    }

    /**
     * Unlike dispose, the scope stays alive, so capture() can be called again.
     */
    fun cancelPending() {
        captureRequested.set(false)
        captureJob?.cancel()
    }

    fun dispose() {
        captureRequested.set(false)
        captureJob?.cancel()
        // After this, launches on the scope start already cancelled, so capture() no longer
        // delivers results.
        scope.cancel()
        frameProcessor?.dispose()
    }

}
