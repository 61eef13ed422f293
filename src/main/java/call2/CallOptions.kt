/*
 * Call settings whose defaults give no recording, zero duration and a live audio-video call.
 */
package call2

data class CallOptions(
    val recording: RecordingMode? = RecordingMode.NONE,
    val duration: Int = 0,
    val callType: CallType? = CallType.AUDIO_VIDEO,
    val live: Boolean = true,
    val creationDate: String? = null
)
