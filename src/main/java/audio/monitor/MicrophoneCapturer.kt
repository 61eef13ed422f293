package audio.monitor

import app.config.Stream
import app.rtc.WebRtcFactories
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import z8.AsyncExecutor.runOnCoreThread

/**
 * The device's microphone: a WebRTC audio source and track from the shared factory, the track
 * added to [stream]'s media stream. It is muted through the stream, which enables or disables the
 * stream's audio tracks; stopping disables the track until it is started again.
 */
class MicrophoneCapturer(private val stream: Stream) : AudioCapturer {

    override var state = AudioCapturer.State.DISPOSED
        private set

    private var source: AudioSource? = null
    private var track: AudioTrack? = null

    override fun isReady() = !stream.audioMuted

    override fun setMuted(mute: Boolean) {
        stream.muteAudio(mute)
    }

    /** Makes the source and track once; a later call before [dispose] keeps them. */
    override fun initialize() {
        if (state != AudioCapturer.State.DISPOSED) return
        state = AudioCapturer.State.INITIALIZED
        runOnCoreThread {
            val factory = WebRtcFactories.peerConnectionFactory
            val audioSource = factory.createAudioSource(MediaConstraints()).also { source = it }
            track = factory.createAudioTrack("ARDAMSa_${stream.mediaStream?.id}", audioSource).also { stream.mediaStream?.addTrack(it) }
        }
    }

    override fun start() {
        if (state == AudioCapturer.State.DISPOSED) return
        state = AudioCapturer.State.STARTED
        runOnCoreThread { track?.setEnabled(!stream.audioMuted) }
    }

    override fun stop() {
        if (state != AudioCapturer.State.STARTED) return
        state = AudioCapturer.State.STOPPED
        runOnCoreThread { track?.setEnabled(false) }
    }

    override fun dispose() {
        state = AudioCapturer.State.DISPOSED
        runOnCoreThread {
            track?.let { stream.mediaStream?.removeTrack(it); it.dispose() }
            source?.dispose()
            track = null
            source = null
        }
    }
}
