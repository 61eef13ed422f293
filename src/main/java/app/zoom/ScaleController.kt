package app.zoom

import app.camera2.Camera1CapturerHolder
import app.camera2.Camera2CapturerHolder
import app.camera2.CapturerController
import android.util.Range
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Controller for the scale.
 */
abstract class ScaleController {

    /**
     * The current scale.
     */
    val scale = MutableStateFlow(1F)

    /**
     * Resets the scale to the default value.
     *
     * @param deviceId The device id of the capturer to reset the scale for.
     */
    open fun reset(deviceId: String) {
        // The device id is ignored here. Every reset returns the scale to 1, the same value the
        // flow starts with.
        scale.value = 1F
    }

    /** The zoom range of the selected camera; null while none is known. */
    protected open val zoomRange: Range<Float>? get() = null

    /** Asks for [scale]; it is held within the selected camera's zoom range. */
    fun zoom(scale: Float) {
        zoomRange?.let { this.scale.value = it.clamp(scale) }
    }

    /**
     * Any capturer that is not a Camera1CapturerHolder is cast to Camera2CapturerHolder, so any
     * other type throws ClassCastException.
     */
    companion object Factory {

        /**
         * Creates a new scale controller.
         *
         * @param capturer The capturer to use.
         */
        fun create(capturer: CapturerController<*>): ScaleController = when (capturer) {
            is Camera1CapturerHolder -> LegacyZoomController(capturer)
            else -> Camera2ZoomController(capturer as Camera2CapturerHolder)
        }
    }
}
