package device

import android.media.AudioManager

/**
 * Tells whether the phone is in a system (telephony) call, which owns the audio route while it
 * lasts.
 */
object SystemCallState {

    /**
     * True while the audio mode is the one telephony sets for a phone call.
     */
    fun isInSystemCall(): Boolean =
        AudioManagerHolder.isAvailable() && AudioManagerHolder.audioManager.mode == AudioManager.MODE_IN_CALL
}
