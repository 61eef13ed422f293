/*
 * Acquires and releases voice-call audio focus on an AudioManager, using the stream-based API
 * before Android O and an AudioFocusRequest from O on. requestAudioFocusCompat stores its request
 * object so abandonAudioFocusCompat can hand that same object back, so request must run before
 * abandon.
 */
package app.audio

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import app.support.CachedPropertyDelegate
import audio.device.AppGraph
import logging.log

private var AudioManager.audioCallFocusRequest: AudioFocusRequest? by CachedPropertyDelegate { null }

/**
 * Ignores the focus-change value and logs the request's success text on every change. It is a
 * single shared instance because the pre-O abandon call must pass the same listener that was
 * registered.
 */
private val audioCallFocusListener = AudioManager.OnAudioFocusChangeListener { _ ->
    AppGraph.instance.logger?.log(
        2,
        message = "AudioManager.requestAudioFocusCompat | requesting audio focus completed successfully..."
    )
}

/** Requests audio focus for a voice call. */
fun AudioManager.requestAudioFocusCompat() {
    AppGraph.instance.logger?.log(
        2,
        message = "AudioManager.requestAudioFocusCompat | requesting audio focus on audio manager..."
    )
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        requestAudioFocus(audioCallFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
    } else {
        // Any exception from building or requesting is swallowed here; the result is logged.
        runCatching {
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAcceptsDelayedFocusGain(false)
                .build()
            // Stored before the request is made, so a later abandon releases it even if focus was
            // not granted.
            audioCallFocusRequest = focusRequest
            // Delayed gain is refused, so the result is either granted or not, with no pending
            // state to track.
            val granted = requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            AppGraph.instance.logger?.log(
                2,
                message = if (granted) "AudioManager.requestAudioFocusCompat | requesting audio focus completed successfully..."
                else "AudioManager.requestAudioFocusCompat | audio focus request was not granted..."
            )
        }
    }
}

/** Abandons audio focus compatibly */
fun AudioManager.abandonAudioFocusCompat() {
    AppGraph.instance.logger?.log(
        2,
        message = "AudioManager.abandonAudioFocusCompat | abandoning audio focus..."
    )
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        abandonAudioFocus(audioCallFocusListener)
        AppGraph.instance.logger?.log(
            2,
            message = "AudioManager.abandonAudioFocusCompat | audio focus abandoned successfully..."
        )
    } else {
        // If no request was ever stored, for example because building it threw, nothing is
        // abandoned and nothing is logged.
        audioCallFocusRequest?.let { req ->
            abandonAudioFocusRequest(req)
            AppGraph.instance.logger?.log(
                2,
                message = "AudioManager.abandonAudioFocusCompat | audio focus abandoned successfully..."
            )
        }
    }
}

/** Switches the speakerphone on and then off again. */
fun AudioManager.pulseSpeakerphone() {
    // Leaves the speakerphone off whatever its state was before the call.
    isSpeakerphoneOn = true
    isSpeakerphoneOn = false
}
