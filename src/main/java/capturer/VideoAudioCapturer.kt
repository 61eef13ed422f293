/*
 * Drives an optional video controller and an optional audio controller as one capturer and
 * publishes its state through a StateFlow. start initialises and starts both controllers and
 * registers for video state changes. pause and resume stop and restart the chosen controllers,
 * keeping each one's readiness in between, and disposal tears both down. Video callbacks feed back
 * into this: a stopped video pauses only video, a failure disposes with an Error state, and
 * disposal destroys the capturer. isStarted is set by start and cleared by disposal, so the
 * teardown runs once per start.
 */
package capturer

import videocapture.VideoController
import videocapture.VideoStateObserver
import videocapture.dispose
import videocapture.observers
import videocapture.initialize
import videocapture.start
import videocapture.stop
import app.config.Configuration as Logging
import app.config.Stream
import kotlinx.coroutines.flow.StateFlow
import capture.Capturer
import capture.CapturerException
import audio.monitor.AudioCapturer as AudioController
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

internal class VideoAudioCapturer(
    val session: Stream,
    val videoController: VideoController?,
    val audioController: AudioController?
) : Capturer, VideoStateObserver {
    override val stream get() = session
    override val video get() = videoController
    override val audio get() = audioController

    private val uuid = UUID.randomUUID().toString()

    /**
     * An effective pause sets this back to Stopped, so both start and resume accept a paused
     * capturer.
     */
    internal val stateHolder = MutableStateFlow<Capturer.State>(Capturer.State.Stopped)

    /**
     * Readiness of each controller, taken at construction and again on each effective pause.
     * resume uses it to restore the mute state.
     */
    private var videoEnabledBeforePause = videoController?.isReady() == true
    private var audioEnabledBeforePause = audioController?.isReady() == true

    private var isStarted = false

    override val state: StateFlow<Capturer.State> = stateHolder

    override fun start() {
        // Returns unless the state is Stopped, so a running capturer is not started again.
        if (stateHolder.value !is Capturer.State.Stopped) return

        Logging.logger?.info(16, message = "Starting capturer")

        videoController?.apply {
            // Registered before initialising and starting, so state changes during those calls
            // already reach onStateChanged.
            observers.add(this@VideoAudioCapturer)
            initialize()
            start()
        }

        audioController?.apply {
            initialize()
            start()
        }

        Logging.logger?.info(16, message = "Capturer started")
        isStarted = true
        stateHolder.value = Capturer.State.Running(session)
    }

    override fun pause(
        block: (Capturer.PauseOptions.() -> Unit)?
    ): Capturer.PauseOptions {

        val result = Capturer.PauseOptions()

        if (stateHolder.value !is Capturer.State.Running) return result

        block?.invoke(result)

        // Pauses only if at least one medium is requested. Asking for video alone with no video
        // controller, or for audio alone with no audio controller, only logs a warning. With both
        // requested, one missing controller still allows the pause.
        if (
            (result.video || result.audio)
            && !(result.video && videoController == null && !result.audio)
            && !(result.audio && audioController == null && !result.video)
        ) {

            // Saved before stopping so that resume can unmute only the controllers that were
            // ready.
            videoEnabledBeforePause = videoController?.isReady() == true
            audioEnabledBeforePause = audioController?.isReady() == true

            if (result.video) videoController?.stop()
            if (result.audio) audioController?.stop()

            stateHolder.value = Capturer.State.Stopped
        }
        else Logging.logger?.warn(16, message = "The capturer will not be paused. Check pause options and if video or audio controller exists.")

        return result
    }

    override fun resume(
        block: (Capturer.ResumeOptions.() -> Unit)?
    ): Capturer.ResumeOptions {

        val result = Capturer.ResumeOptions()

        // Works only from Stopped, which is the state an effective pause leaves.
        if (stateHolder.value !is Capturer.State.Stopped) return result

        block?.invoke(result)

        if (!result.audio && !result.video) {
            Logging.logger?.warn(16, message = "The capturer will not be resumed. Please resume at least one of the controllers.")
            return result
        }

        // A controller that was not ready before the pause restarts muted. The state becomes
        // Running even if neither requested controller exists.
        if (result.video && videoController != null) {
            videoController.setMuted(!videoEnabledBeforePause)
            videoController.start()
        }

        if (result.audio && audioController != null) {
            audioController.setMuted(!audioEnabledBeforePause)
            audioController.start()
        }

        stateHolder.value = Capturer.State.Running(session)
        return result
    }

    override fun destroy() = disposeCapturer {
        stateHolder.value = Capturer.State.Stopped
    }

    /**
     * Callbacks are ignored when there is no video controller.
     */
    override fun onStateChanged(videoState: VideoController.State) {
        if (videoController == null) return

        when (videoState) {
            // The video stopped: only the video is paused, the microphone keeps going.
            VideoController.State.STOPPED -> pause { audio = false }
            VideoController.State.FAILED -> {
                val capturerException = CapturerException(" Capturer failed.")
                disposeCapturer {
                    stateHolder.value = Capturer.State.Stopped.Error(capturerException.message ?: "failed")
                }
            }
            VideoController.State.DISPOSED -> destroy()
            else -> Unit
        }
    }

    private fun disposeCapturer(onDisposed: () -> Unit) {
        // Disposal is skipped when the capturer was never started or is already disposed, so
        // repeated destroy calls do nothing.
        if (!isStarted) return

        Logging.logger?.info(16, message = "Capturer disposing")

        // The observer is removed first, so the stop and dispose calls below no longer reach
        // onStateChanged through this list.
        videoController?.let { it.observers.remove(this) }
        videoController?.stop()
        videoController?.dispose()
        audioController?.stop()
        audioController?.dispose()

        // Detaches the session from its parent before the callback sets the final state.
        session.parent = null
        isStarted = false
        onDisposed()
    }
}
