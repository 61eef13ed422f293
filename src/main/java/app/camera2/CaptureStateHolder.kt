package app.camera2

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Base for per-API capture state; disposedState starts as false.
 */
abstract class CaptureStateHolder {

    /* A StateFlow holding a flag, false by default. */
    open val disposedState = MutableStateFlow(value = false)

    /** Companion object that creates the appropriate CaptureStateHolder. */
    companion object {
        /**
         * Creates a CaptureStateHolder based on controller.
         *
         * @param controller The controller associated with the capturer, used to distinguish between Camera1 and Camera2.
         * @return CaptureStateHolder either Camera1CaptureState or Camera2CaptureState.
         */
        fun create(
            controller: CapturerController<*>
        ): CaptureStateHolder {
            // Any controller that is not Camera1CapturerHolder is cast to Camera2CapturerHolder,
            // and any other type throws ClassCastException.
            return when (controller) {
                is Camera1CapturerHolder -> Camera1CaptureState(controller)
                else -> Camera2CaptureState(
                    controller as Camera2CapturerHolder
                )
            }
        }
    }

}
