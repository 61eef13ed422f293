/*
 * Declares a renderer's lifecycle calls (initialize, start, stop, dispose) alongside hooks for
 * snapshot callbacks, snapshot listeners, a FrameQuality renderer and an optional
 * YuvFrameProcessor. RendererState names the lifecycle stages an implementation can track.
 */
package app.video.controller

import android.os.Handler
import app.capture.frame.FrameQuality
import frameprocessing.YuvFrameProcessor
import videocapture.SnapshotListener
import videocapture.YuvSnapshot

interface RendererController {
    fun getHandler(): Handler
    fun initialize()
    fun start()
    fun stop()
    fun dispose()

    fun setCallback(callback: YuvSnapshot)
    fun addListener(callback: SnapshotListener)
    fun getRenderer(): FrameQuality
    fun attachRenderer(renderer: FrameQuality)

    fun setRenderer(sink: YuvFrameProcessor?)

    enum class RendererState{
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        STOPPED,
        DISPOSED
    }

}
