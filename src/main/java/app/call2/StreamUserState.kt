package app.call2

import app.config.Stream
import app.user.contacts.UserDetails

/**
 * A stream shown on the call screen together with the details of the user it belongs to,
 * filled in once they are known.
 */
class StreamUserState(val stream: Stream) {
    var userDetails: UserDetails? = null
}

/**
 * True when the stream shows no video: it has none or its video is muted, so the avatar stands
 * in its place.
 */
val Stream.isStreamHidden: Boolean
    get() = !hasVideo || videoMuted
