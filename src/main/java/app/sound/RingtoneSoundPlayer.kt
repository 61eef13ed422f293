package app.sound

import android.media.Ringtone
import android.os.Build
import audio.device.AppGraph
import audio.device.RunState
import device.AudioManagerHolder
import device.Vibration
import java.util.Timer
import java.util.TimerTask

internal data class RingtoneSoundPlayer(val ringtone: Ringtone?, private val vibrationMode: Vibration.VibrationMode) : SoundPlayer {

    private var timer: Timer? = null
    private var started: Boolean = false

    /**
     * The mode is left untouched unless it is still MODE_RINGTONE.
     */
    private fun updateAudioMode() {
        if (AudioManagerHolder.audioManager.mode != android.media.AudioManager.MODE_RINGTONE) return
        AudioManagerHolder.audioManager.mode = if (AppGraph.instance.runState == RunState.RUNNING) android.media.AudioManager.MODE_IN_COMMUNICATION else android.media.AudioManager.MODE_NORMAL
    }

    override fun stop(onStopped: (() -> Unit)?, instantly: Boolean?) {
        Vibration.cancel()
        started = false
        // A ringtone that has already ended needs no stop, but its timer and the ringtone audio
        // mode are still cleared.
        if (ringtone?.isPlaying == true) ringtone.stop()
        timer?.cancel()
        timer = null
        updateAudioMode()
        onStopped?.invoke()
    }

    /**
     * started keeps a vibration-only playback reporting as playing, even when there is no
     * ringtone.
     */
    override fun isPlaying() = ringtone != null && ringtone.isPlaying || started

    override fun start() {
        if (ringtone != null && ringtone.isPlaying) return
        // Vibration alone counts as started unless the mode is Cancel.
        started = vibrationMode != Vibration.VibrationMode.Cancel
        Vibration.vibrate(vibrationMode)
        if (ringtone == null) return
        // Without an audio manager, only the vibration runs and the ringtone stays silent.
        if (!AudioManagerHolder.isAvailable()) return
        AudioManagerHolder.audioManager.mode = android.media.AudioManager.MODE_RINGTONE
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                ringtone.isLooping = true
            }
            else -> {
                // Ringtone looping is only available from API 28 on
                Timer().also {
                    // Before API 28, this timer checks once a second, with the first check one
                    // second after start, and plays the ringtone again once it has ended.
                    it.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            if (!ringtone.isPlaying && AudioManagerHolder.isAvailable())
                                ringtone.play()
                        }
                    }, 1000L, 1000L)
                    timer = it
                }
            }
        }
        ringtone.play()
    }

    companion object
}
