package capture

import app.config.Stream
import audio.monitor.AudioCapturer
import kotlinx.coroutines.flow.StateFlow
import videocapture.VideoController

/**
 * The source of a published stream: its video and audio controllers are started, paused, resumed
 * and destroyed together, and [state] tells the publisher when the stream can be sent.
 */
interface Capturer {

    /** The stream the controllers feed. */
    val stream: Stream

    val video: VideoController?

    val audio: AudioCapturer?

    val state: StateFlow<State>

    fun start()

    fun pause(block: (PauseOptions.() -> Unit)? = null): PauseOptions

    fun resume(block: (ResumeOptions.() -> Unit)? = null): ResumeOptions

    fun destroy()

    /** The tracks a pause stops; both unless the caller's block clears one. */
    class PauseOptions {
        var video: Boolean = true
        var audio: Boolean = true
    }

    /** The tracks a resume starts again; both unless the caller's block clears one. */
    class ResumeOptions {
        var video: Boolean = true
        var audio: Boolean = true
    }

    sealed class State {
        /** The controllers run, so the stream can be published. */
        class Running(val stream: Stream) : State()

        /** Not capturing; `Stopped` alone is the plain stopped state. */
        open class Stopped : State() {
            /** Stopped because a controller failed. */
            class Error(val message: String) : Stopped()

            companion object : Stopped()
        }
    }
}

/** Whether the video comes from a camera (a [CameraSessionManager] frame provider). */
fun isCameraCapturer(video: VideoController?): Boolean = video?.capturer is app.camera.CameraSessionManager

/** Whether the video comes from the screen (a [CapturerSource] frame provider). */
fun isScreenCapturer(video: VideoController?): Boolean = video?.capturer is source.CapturerSource
