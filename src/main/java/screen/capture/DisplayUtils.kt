/*
 * Supplies screen-capture code with display facts: the window size in pixels, a default capture
 * format scaled from it, and a listener that reports when the default display switches between
 * portrait and landscape. Registering and unregistering share one lazily created DisplayManager
 * taken from the retained application context. createCaptureFormat feeds getScreenSize into
 * ResolutionSelector, and the swap helpers flip width and height after a rotation.
 */
package screen.capture

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManager.DisplayListener
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import app.capture.frame.FrameQuality
import com.calmevo.collaboration_suite_utils.ContextRetainer
import kotlin.math.min

private val displayManagerLazy by lazy {
    ContextRetainer.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
}

fun registerRotationListener(
    context: Context,
    callback: (() -> Unit)?
): DisplayListener {
    // The starting orientation comes from the configuration, so a first display change that maps
    // to the same orientation does not call back.
    val originalOrientation = context.resources.configuration.orientation

    var orientationVar = originalOrientation

    val listener = object : DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}

        override fun onDisplayRemoved(displayId: Int) {}

        override fun onDisplayChanged(displayId: Int) {
            if (displayId != Display.DEFAULT_DISPLAY) return

            // 90 and 270 degrees count as landscape and 0 and 180 as portrait, so turning from 90
            // straight to 270 does not trigger the callback.
            val currentOrientation = when (displayManagerLazy.getDisplay(displayId).rotation) {
                Surface.ROTATION_90, Surface.ROTATION_270 -> Configuration.ORIENTATION_LANDSCAPE
                else -> Configuration.ORIENTATION_PORTRAIT
            }
            if (orientationVar != currentOrientation) {
                orientationVar = currentOrientation
                callback?.invoke()
            }
        }
    }

    // A registration failure is swallowed and the listener is still returned, so callers always
    // get an object to pass to unregisterRotationListener.
    runCatching {
        displayManagerLazy.registerDisplayListener(listener, null)
    }

    return listener
}

fun unregisterRotationListener(listener: DisplayListener) {
    runCatching {
        displayManagerLazy.unregisterDisplayListener(listener)
    }
}

fun createCaptureFormat(context: Context): FrameQuality {
    val screenSize = getScreenSize(context)
    // Each side is capped on its own: a 1080x2400 screen targets 720x1280, while 2400x1080 targets
    // 720x1080.
    val dimension = screenSize.let {
        min(it.first, 720) to min(it.second, 1280)
    }
    val resolutionSelector =
        ResolutionSelector(width = dimension.first, height = dimension.second)
    val resolution = resolutionSelector.selectResolution(screenSize.first, screenSize.second)
    return FrameQuality(width = resolution.width, height = resolution.height, fps = 15)
}

fun FrameQuality.swapFormatIfNeeded(condition: () -> Boolean): FrameQuality =
    if (condition()) FrameQuality(width = height, height = width, fps = fps) else this

fun Pair<Int, Int>.swapDimensionsIfNeeded(condition: () -> Boolean): Pair<Int, Int> =
    if (condition()) Pair(second, first) else this

fun getScreenSize(context: Context): Pair<Int, Int> {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val width: Int
    val height: Int
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        width = windowMetrics.bounds.width()
        height = windowMetrics.bounds.height()
    } else {
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
    }
    return width to height
}
