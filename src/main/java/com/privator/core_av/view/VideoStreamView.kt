package com.privator.core_av.view

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import app.R
import app.render.RendererObserver
import app.render.VideoRenderer
import app.video.view.VideoView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

/**
 * The video view of the call screen: renders a stream on a [TextureView] (id `video`) with
 * optionally rounded corners.
 */
class VideoStreamView @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
    defStyle: Int = 0
) : VideoView(context, attributes, defStyle) {

    /**
     * Radius of the rounded corners, in pixels; 0 for square corners.
     */
    var cornerRadius: Float = 0f
        set(value) {
            field = value
            clipToOutline = value > 0f
            invalidateOutline()
        }

    override fun getLayoutResId() = R.layout.video_stream_view

    override fun initView(context: Context, attributes: AttributeSet?, defStyle: Int) {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
        }
    }

    override fun createRenderer(): VideoRenderer = TextureRenderer(findViewById<TextureView>(R.id.video)!!)

    /**
     * Feeds frame sizes to the view's observer on the main thread and applies mirroring to the
     * texture view. Frames of the WebRTC stand-in carry no pixels, so nothing is drawn.
     */
    private class TextureRenderer(private val textureView: TextureView) : VideoRenderer {

        @Volatile
        private var events: RendererObserver? = null

        private var width = 0
        private var height = 0
        private var rotation = 0
        private var firstFrame = true

        override fun initialize(sharedContext: EglBase.Context, rendererEvents: RendererObserver) {
            events = rendererEvents
            firstFrame = true
        }

        override fun onFrame(frame: VideoFrame) {
            val w = frame.rotatedWidth
            val h = frame.rotatedHeight
            val r = frame.rotation
            textureView.post {
                val observer = events ?: return@post
                if (firstFrame) {
                    firstFrame = false
                    observer.onFirstFrameRendered()
                    observer.onResolutionChanged(w, h, r)
                } else if (w != width || h != height || r != rotation) {
                    observer.onFrameResolutionChanged(w, h, r)
                }
                width = w
                height = h
                rotation = r
            }
        }

        override fun setScalingType(type: RendererCommon.ScalingType) = Unit

        override fun setMirror(mirror: Boolean) {
            textureView.scaleX = if (mirror) -1f else 1f
        }

        override fun clearImage() = Unit

        override fun release() {
            events = null
        }
    }
}
