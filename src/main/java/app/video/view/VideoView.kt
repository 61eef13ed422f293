/*
 * Abstract FrameLayout that plays the first video track of a Stream through a RotatingVideoSink
 * into a VideoRenderer supplied by the subclass. startRendering waits until the view is attached,
 * and the renderingFlag atomic makes a start pair with exactly one release. release detaches the
 * sink from the track on the core thread, then tells observers whether it paused or released.
 * Observer calls go through a proxy that runs them on the main executor. Detaching the view stops
 * rendering and marks a pending attach, so attaching it again resumes the same stream.
 */
package app.video.view

import android.content.Context
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import app.config.Configuration as Configuration2
import app.config.Stream
import app.render.RendererObserver
import app.render.RotatingVideoSink
import app.render.VideoRenderer
import app.rtc.WebRtcFactories
import z8.AsyncExecutor
import app.support.DelayedRunner
import app.support.ExecutorProvider
import observer.ObserverCollection
import org.webrtc.RendererCommon
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base view that should be added in your layout to render a video
 */
abstract class VideoView @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(context, attributes, defStyle) {

    /**
     * Set at start to the inverse of the stream's audioMuted.
     */
    var audioPlaying: Boolean = false

    var frameWidth = 0

    var frameHeight = 0

    var frameRotation = 0

    /**
     * Turns true on the first resolution report and false on release or pause.
     */
    var isRendering: Boolean = false

    /**
     * True from a successful startRendering until the matching release.
     */
    private val renderingFlag = AtomicBoolean(false)

    private val renderThread: DelayedRunner by lazy {
        val thread = HandlerThread("renderThread")
        thread.start()
        DelayedRunner(thread.looper)
    }

    // Observers touch views (the call screen's local preview), so they are called on the main thread.
    private val observers: ViewObserverCollection = Proxy.newProxyInstance(
        ViewObserverCollection::class.java.classLoader,
        arrayOf(ViewObserverCollection::class.java),
        ObserverCollection<ViewObserver>(ExecutorProvider.mainExecutor())
    ) as ViewObserverCollection

    /**
     * When true, onAttachedToWindow restarts rendering with the stream in streamRef.
     */
    private var pendingAttach = false
    private var streamRef: WeakReference<Stream>? = null

    var currentScaleType = ScaleType.FIT

    fun addObserver(observer: ViewObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: ViewObserver) {
        observers.remove(observer)
    }

    fun clearObservers() {
        observers.clear()
    }

    /**
     * Pauses or resumes the rendering while a stream is being rendered
     */
    fun setPaused(pause: Boolean) {
        // Does nothing unless a start is in effect. Otherwise isRendering becomes the inverse of
        // pause.
        if (!renderingFlag.get())
            return

        isRendering = pause.not()
        sink?.setRotationEnabled(pause)
    }

    init {
        // Runs before any subclass property initializers, so subclasses find the inflated views
        // but not yet their own fields.
        View.inflate(context, getLayoutResId(), this)
    }

    protected abstract fun initView(context: Context, attributes: AttributeSet?, defStyle: Int)

    protected abstract fun getLayoutResId(): Int

    private var sink: RotatingVideoSink? = null

    /**
     * This will just stop feeding the video to the renderer, however the last image will be still on the view
     */
    fun stopRendering() {
        release(clearImage = false, pause = true)
    }

    /**
     * This will stop everything and just ignore previous data in the renderer
     */
    fun clearRenderer() {
        // Dropping streamRef means a later attach finds no stream and starts nothing.
        release(clearImage = true, pause = false)
        streamRef?.clear()
        streamRef = null
    }

    private var trackSink: RendererObserver? = null

    fun setMirror(mirror: Boolean) = renderer.setMirror(mirror)

    fun setScaleType(scaleType: ScaleType) {
        currentScaleType = scaleType
        val type = when (scaleType) {
            ScaleType.FIT -> RendererCommon.ScalingType.SCALE_ASPECT_FIT
            ScaleType.FILL -> RendererCommon.ScalingType.SCALE_ASPECT_FILL
            else -> RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
        }
        renderer.setScalingType(type)
    }

    /**
     * Must be initialized before the next init block, because setScaleType there uses renderer;
     * createRenderer runs during superclass construction.
     */
    private val renderer: VideoRenderer = createRenderer()

    init {
        setScaleType(currentScaleType)
        initView(context, attributes, defStyle)
    }

    abstract fun createRenderer(): VideoRenderer

    private fun release(clearImage: Boolean, pause: Boolean) {
        // Only the first release after a start proceeds, so a repeated stop or clear sends no
        // second observer event.
        if (!renderingFlag.compareAndSet(true, false))
            return
        isRendering = false
        if (clearImage)
            renderer.clearImage()
        renderer.release()
        try {
            // Cutting the sink's output first stops frames reaching the released renderer. The
            // copies are captured because the fields are nulled before the core-thread task runs.
            sink?.setSink(null)
            val oldSink = sink
            val oldStream = streamRef?.get()
            AsyncExecutor.runOnCoreThread {
                oldStream?.mediaStream?.videoTracks?.forEach {
                    it.removeSink(oldSink)
                }
            }
            trackSink = null
            sink = null
        } catch (e: Throwable) {

        }
        // stopRendering reports onPaused; clearRenderer reports onReleased.
        if (pause)
            observers.onPaused()
        else
            observers.onReleased()
    }

    fun startRendering(stream: Stream) {
        // Until attachment, only a weak reference is held, so if the Stream is collected first,
        // nothing starts.
        if (!ViewCompat.isAttachedToWindow(this)) {
            // rendering starts once the view gets attached
            streamRef = WeakReference(stream)
            pendingAttach = true
            return
        }
        // Refuses when the stream has no mediaStream or a start is already in effect; in both
        // cases a warning is logged.
        if (!(stream.mediaStream != null && renderingFlag.compareAndSet(false, true))) {
            Configuration2.logger?.warn(
                32,
                message = "The view is already rendering!! Pause/Stop the rendering and play again! " + stream.streamId
            )
            return
        }
        streamRef = WeakReference(stream)
        audioPlaying = stream.audioMuted.not()
        // With no video tracks, the flag stays set, but no sink is created and onStarted is not
        // sent.
        if (stream.mediaStream?.videoTracks.isNullOrEmpty()) return
        val observer = object : RendererObserver {
            // The first resolution report marks rendering as started and is forwarded as
            // onFirstFrameRendered.
            override fun onResolutionChanged(width: Int, height: Int, rotation: Int) {
                isRendering = true
                frameWidth = width
                frameHeight = height
                frameRotation = rotation
                observers.onFirstFrameRendered()
            }

            // The first frame is reported with its resolution, in onResolutionChanged.
            override fun onFirstFrameRendered() = Unit

            override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
                // Repeated reports are ignored, e.g. 640x480 at rotation 0 twice gives one
                // callback.
                if (frameWidth == width && frameHeight == height && frameRotation == rotation) {
                    return
                }
                frameWidth = width
                frameHeight = height
                frameRotation = rotation
                observers.onFrameResolutionChanged(width, height, rotation)
            }
        }
        trackSink = observer
        sink = RotatingVideoSink()
        // The renderer gets the shared EGL context and the observer before the sink feeds it.
        renderer.initialize(WebRtcFactories.eglBase.eglBaseContext!!, trackSink!!)
        sink!!.setSink(renderer)
        AsyncExecutor.runOnCoreThread {
            try {
                // Only the first video track is rendered.
                stream.mediaStream?.videoTracks?.get(0)?.addSink(sink)
            } catch (e: Throwable) {
            }
        }

        observers.onStarted()
    }

    override fun onAttachedToWindow() {
        if (pendingAttach) {
            // The pending flag clears only when the stream is still reachable.
            streamRef?.get()?.let {
                startRendering(it)
                pendingAttach = false
            }
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!renderingFlag.get())
            return
        // streamRef is kept, so attaching again restarts this stream while the last image stays
        // visible.
        pendingAttach = true
        stopRendering()
    }
}
