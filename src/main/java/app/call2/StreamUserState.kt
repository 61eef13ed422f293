package app.call2

import android.util.Rational
import app.config.Stream
import app.user.contacts.UserDetails

/**
 * A stream shown on the call screen together with the details of the user it belongs to,
 * filled in once they are known (until then only the stream's user alias).
 */
class StreamUserState(val stream: Stream) {
    var userDetails: UserDetails = UserDetails(stream.roomUser?.label ?: stream.streamId)

    /**
     * The aspect ratio of the video the stream shows now, null until its first frame.
     */
    var currentVideoRational: Rational? = null

    /**
     * Whether the stream is held; a held remote stream's featured item lets its user info pad
     * itself for the system bars and, while the stream records, offers its back button.
     */
    var hold: Boolean = false

    /**
     * Whether the stream is being recorded.
     */
    var recording: Boolean = false

    /**
     * The space, in px, the featured item leaves above its user info; 0 lets the user info pad
     * itself for the system bars.
     */
    var topInset: Int = 0

    /**
     * True while the user has paused the stream's video.
     */
    val isPaused: Boolean
        get() = stream.videoMuted

    fun isHold() = hold

    fun isRecording() = recording
}

/**
 * True when the stream shows no video: it has none or its video is muted, so the avatar stands
 * in its place.
 */
val Stream.isStreamHidden: Boolean
    get() = !hasVideo || videoMuted
