/*
 * Plays a MediaPlayer sound, with optional looping and a vibration on each start. It can stop
 * either at once or after the current playback pass ends.
 */
package app.sound

import android.media.MediaPlayer
import device.Vibration

internal data class MediaSoundPlayer(private val mediaPlayer: MediaPlayer, private val loop: Boolean = false, private val vibrationMode: Vibration.VibrationMode = Vibration.VibrationMode.Cancel) : SoundPlayer {

    override fun stop(onStopped: (() -> Unit)?, instantly: Boolean?) {
        if (instantly!! || !isPlaying()) {
            if (mediaPlayer.isPlaying) mediaPlayer.pause()
            onStopped?.invoke()
        } else {
            // Let the current playback finish, then stop
            mediaPlayer.isLooping = false
            // On completion this re-enters stop with instantly set, which calls onStopped, then
            // removes itself so a later completion does not fire it again.
            mediaPlayer.setOnCompletionListener { stop(onStopped, true); it.setOnCompletionListener(null) }
        }
    }

    override fun isPlaying() = mediaPlayer.isPlaying

    override fun start() {
        if (mediaPlayer.isPlaying) return
        Vibration.vibrate(vibrationMode)
        mediaPlayer.isLooping = loop
        // Rewinds so each start plays from the beginning, even after stop has only paused the
        // player.
        mediaPlayer.seekTo(0)
        mediaPlayer.start()
    }

    override fun toString() = "MediaSoundPLayer(mediaPlayer=$mediaPlayer, loop=$loop, vibrationMode=$vibrationMode)"
}
