package audio.monitor

/**
 * Controls the microphone track of a capturer's stream through the same lifecycle as the video
 * controller: initialize, start, stop, dispose.
 */
interface AudioCapturer {

    enum class State { DISPOSED, INITIALIZED, STARTED, STOPPED }

    val state: State

    /** Whether the microphone is sending: started and not muted. */
    val isActive: Boolean
        get() = state == State.STARTED && isReady()

    /** Whether the track is enabled (not muted). */
    fun isReady(): Boolean

    fun setMuted(mute: Boolean)

    fun initialize()

    fun start()

    fun stop()

    fun dispose()
}
