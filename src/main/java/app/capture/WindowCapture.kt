/*
 * Copies an Android window's pixels into a caller's canvas with PixelCopy, with callbacks posted
 * to the controller's handler. When the content view's context looks like Flutter and a
 * SurfaceView sits under the content view, the surface and the whole window are copied separately.
 * Otherwise only the window is copied. Each callback draws its bitmap at its view's on-screen
 * location and then recycles it, so the canvas changes only after capture has returned.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.video.controller.RendererController

class WindowCapture(val window: Window) {

    /**
     * The !! throws if no SurfaceView exists under the content view, so every use here first
     * checks findSurfaceViewIn.
     */
    private val surfaceView: SurfaceView by lazy { findSurfaceViewIn(contentView)!! }

    private val flutterCheck by lazy {
        // True when the context class's superclass name contains "flutter" or the class has a
        // static FLUTTER_VIEW_ID with a non-null value; any reflection failure, such as a missing
        // field, gives false.
        val res = runCatching {
            contentView.context.javaClass.superclass.name.contains("flutter") || contentView.context.javaClass.getField("FLUTTER_VIEW_ID").get(null) != null
        }.getOrElse { false }
        // look up the surface view as soon as Flutter content is detected
        if (res && findSurfaceViewIn(contentView) != null) surfaceView
        res
    }

    private val contentView by lazy { window.decorView.findViewById<ViewGroup>(android.R.id.content)!! }


    /**
     * Depth-first search that checks the view before its children in index order and returns the
     * first SurfaceView, or null if none.
     */
    private fun findSurfaceViewIn(view: View): SurfaceView? {
        return when (view) {
            is SurfaceView -> view
            is ViewGroup -> {
                val childCount = view.childCount
                var result: SurfaceView? = null
                var i = 0
                while (result == null && i < childCount) {
                    result = findSurfaceViewIn(view.getChildAt(i))
                    i++
                }
                result
            }

            else -> null
        }
    }

    fun capture(canvas: Canvas, controller: RendererController) {

        // The search runs again on each call, so the split path is taken only while a SurfaceView
        // is attached; a zero-sized surface falls back to one window copy.
        if (flutterCheck && findSurfaceViewIn(contentView) != null && surfaceView.width > 0 && surfaceView.height > 0) {

            val surfaceBitmap = Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888)
            // Both copies draw onto the same canvas, the surface frame at the surface view's
            // position; whichever callback runs later ends up on top.
            PixelCopy.request(surfaceView, surfaceBitmap, { drawSurfaceFrame(canvas, surfaceBitmap, it) }, controller.getHandler())

            val windowBitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, windowBitmap, { drawWindowFrame(canvas, windowBitmap, it) }, controller.getHandler())
        } else {

            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, bitmap, { drawDecorFrame(canvas, bitmap, it) }, controller.getHandler())
        }
    }

    private fun drawDecorFrame(canvas: Canvas, bitmap: Bitmap, i: Int) {
        drawWindowToBitmap(window, canvas, bitmap, i)
    }

    private fun drawWindowFrame(canvas: Canvas, bitmap: Bitmap, i: Int) {
        drawWindowToBitmap(window, canvas, bitmap, i)
    }

    private fun drawSurfaceFrame(canvas: Canvas, bitmap: Bitmap, i: Int) {
        if (i == PixelCopy.SUCCESS) {
            kotlin.runCatching {
                val location = IntArray(2)
                surfaceView.getLocationOnScreen(location)
                canvas.drawBitmap(bitmap, location[0].toFloat(), location[1].toFloat(), null)
            }
        }
        bitmap.recycle()
    }

    companion object {
        /**
         * Recycles the bitmap on every path: after a successful draw, when drawing throws, and
         * when the copy failed.
         */
        private fun drawWindowToBitmap(window: Window, canvas: Canvas, bitmap: Bitmap, i: Int) {
            if (i == PixelCopy.SUCCESS) {
                kotlin.runCatching {
                    val location = IntArray(2)
                    window.decorView.getLocationOnScreen(location)
                    canvas.drawBitmap(bitmap, location[0].toFloat(), location[1].toFloat(), null)
                    bitmap.recycle()
                }.onFailure { bitmap.recycle() }
            } else {
                bitmap.recycle()
            }
        }
    }
}
