package app.call.sounds

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import app.sound.MediaSoundPlayer
import app.sound.RingtoneSoundPlayer
import app.sound.SoundPlayer
import com.calmevo.collaboration_suite_utils.ContextRetainer
import device.Vibration
import resources.R

/**
 * The sound of each stage of a call: the ringtone (with vibration) for an incoming call, a
 * looping tone while dialing, reconnecting or waiting for the other side, and one short tone
 * when the call connects or ends. One sound plays at a time: the last one started is the one
 * [stopSounds] stops.
 */
internal sealed class CallSoundsState(private val createPlayer: (Context) -> SoundPlayer?) {

    object Dialing : CallSoundsState({ mediaPlayer(it, R.raw.call_dialing, true) })
    object Ringing : CallSoundsState({
        RingtoneSoundPlayer(
            RingtoneManager.getRingtone(it, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
            Vibration.VibrationMode.Pattern
        )
    })
    object Reconnecting : CallSoundsState({ mediaPlayer(it, R.raw.call_reconnecting, true) })
    object Waiting : CallSoundsState({ mediaPlayer(it, R.raw.call_waiting, true) })
    object Connected : CallSoundsState({ mediaPlayer(it, R.raw.call_connected, false) })
    object Ended : CallSoundsState({ mediaPlayer(it, R.raw.call_ended, false) })

    /**
     * Built on first use and kept; null when the device cannot play the sound.
     */
    private val player: SoundPlayer? by lazy { createPlayer(ContextRetainer.context) }

    /**
     * Starts this state's sound; it becomes the current one.
     */
    fun start() {
        current = player
        player?.start()
    }

    override fun toString(): String = javaClass.simpleName

    companion object {
        private var current: SoundPlayer? = null

        /**
         * Stops the current sound, at once when [clear] is true, otherwise after its playback
         * ends, then calls [onStopped]. With no sound playing, [onStopped] runs at once.
         */
        fun stopSounds(onStopped: () -> Unit, clear: Boolean) {
            val playing = current ?: return onStopped()
            current = null
            playing.stop(onStopped, clear)
        }

        private fun mediaPlayer(context: Context, resId: Int, loop: Boolean): SoundPlayer? {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val mediaPlayer = MediaPlayer.create(context, resId, attributes, 0) ?: return null
            return MediaSoundPlayer(mediaPlayer, loop)
        }
    }
}
