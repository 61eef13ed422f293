/*
 * Streams the screen into WebRTC: initialize stores the helper, context and observer, then
 * startCapture turns the permission intent into a media projection that mirrors the screen into a
 * virtual display drawing on the helper's surface texture, whose frames go to the observer.
 * stopCapture tears this down; the projection callback calls it when the projection ends
 * elsewhere, and dispose calls it before telling the listener.
 */
package screen.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.view.Surface
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer

/**
 * Captures the screen through the media projection granted by [intent] (the result data of the
 * screen-capture permission request) into a virtual display of the capture size. [listener]
 * hears the capture start, stop and dispose.
 */
class ScreenVideoCapturer(private val intent: Intent, private val listener: CaptureListener) : VideoCapturer {

    private var context: Context? = null
    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var texture: SurfaceTexture? = null

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            stopCapture()
        }
    }

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {
        helper = surfaceTextureHelper
        context = applicationContext
        observer = capturerObserver
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        // A non-null projection marks a running capture, so a second start does nothing.
        if (projection != null) return
        // initialize must have run first, or context is null here.
        val manager = context!!.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val granted = manager.getMediaProjection(Activity.RESULT_OK, intent)
        // When no projection is granted, the observer hears of the failed start and the listener's
        // onStart is not called.
        if (granted == null) {
            observer?.onCapturerStarted(false)
            return
        }
        projection = granted
        granted.registerCallback(projectionCallback, helper?.handler)
        // Sizes the texture buffer to the width and height the virtual display is created with.
        helper?.setTextureSize(width, height)
        texture = helper?.surfaceTexture
        helper?.startListening { frame -> observer?.onFrameCaptured(frame) }
        display = granted.createVirtualDisplay(
            "ScreenCapture", width, height, context!!.resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, Surface(texture), null, helper?.handler
        )
        observer?.onCapturerStarted(true)
        listener.onStart()
    }

    @Synchronized
    override fun stopCapture() {
        val running = projection ?: return
        // Cleared first, so a repeated stop returns at the guard above.
        projection = null
        // The display is released before the helper stops listening, so it stops drawing into the
        // texture first.
        display?.release()
        display = null
        helper?.stopListening()
        texture = null
        // Unregistered before stop(), so ending the projection here does not call back into
        // stopCapture.
        running.unregisterCallback(projectionCallback)
        running.stop()
        observer?.onCapturerStopped()
        listener.onStop()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        helper?.setTextureSize(width, height)
        // Does nothing to the display while no capture runs, since display is then null.
        display?.resize(width, height, context!!.resources.displayMetrics.densityDpi)
    }

    override fun dispose() {
        stopCapture()
        listener.onDispose()
    }

    override fun isScreencast(): Boolean = true
}
