package videocapture

import app.capture.frame.FrameProvider
import app.video.controller.RendererController

/**
 * An interface that abstracts the control of a video source. It binds a [FrameProvider]
 * to a [RendererController] enabling the setup and management of the lifecycle of the connected capturer and surface.
 */
interface VideoController {

    /**
     * The provider of frames of this controller.
     */
    val capturer: FrameProvider

    /**
     * The controller for the surface that renders the frame provided by a [FrameProvider].
     */
    val surface: RendererController?

    /**
     * Sets whether this controller is muted.
     */
    fun setMuted(mute: Boolean)

    /**
     * Describes the possible states of a [VideoController] implementation.
     */
    enum class State {
        /**
         * The initial state of this controller.
         */
        DISPOSED,

        /**
         * The [VideoController] has failed.
         */
        FAILED,

        /**
         * The controller is initializing its device.
         */
        INITIALIZING,

        /**
         * The [VideoController] has been initialized but it has not been started.
         */
        INITIALIZED,

        /**
         * The [VideoController] has been started.
         */
        STARTED,

        /**
         * The [VideoController] has been stopped.
         */
        STOPPED
    }

    /** Initialize the [FrameProvider] with any needed step to start capturing frames. */
    fun initializeDevice()

    /** Handle any needed step when the [VideoController] fail. */
    fun handleFailure()

    /**
     * Resume the [FrameProvider] capturing frames.
     * It is invoked when starting this [VideoController].
     */
    fun resumeCapture()

    /**
     * Pause the [FrameProvider] by stopping it from capturing frames.
     * It is invoked when stopping this [VideoController].
     */
    fun pauseCapture()

    /**
     * Release any data allocated from this [VideoController].
     *
     * It is invoked when disposing this [VideoController].
     */
    fun release()

    /**
     * Whether this controller is ready or not.
     * @return Boolean
     */
    fun isReady(): Boolean

    /** The state of this [VideoController]. */
    val state: State
        get() = getState()
}
