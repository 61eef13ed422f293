/*
 * Serializable dial request for callees; unset options default to no recording, zero duration and
 * audio-video.
 */
package app.networking.models

import call2.CallType
import call2.RecordingMode
import kotlinx.serialization.Serializable

@Serializable
internal data class DialCallRequest(
    val callee: List<String>,
    val recording: RecordingMode? = RecordingMode.NONE,
    val duration: Int? = 0,
    val callType: CallType? = CallType.AUDIO_VIDEO,
)
