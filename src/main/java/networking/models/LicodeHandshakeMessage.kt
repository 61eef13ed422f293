/*
 * Wraps one handshake payload for a stream, built from either a candidate or a session
 * description. Readers get streamId and the payload through getters that fall back to the private
 * peerId and mess fields when the main ones are unset, so a message deserialized with either field
 * name still yields values. Equality and hashing use only peerSocket.
 */
package networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.webrtc.SessionDescription

@Serializable
internal class LicodeHandshakeMessage(
    val peerSocket: String? = null
) {

    // falls back to peerId when no streamId was set
    var streamId: String? = null
        get() = field ?: peerId
        private set

    // falls back to "mess" when no "msg" was set
    @SerialName("msg")
    var msgOrMess: HandshakeMessage? = null
        get() = field ?: mess
        private set

    private var mess: HandshakeMessage? = null

    private var peerId: String? = null

    constructor(streamId: String, candidate: LicodeCandidate?, peerSocket: String?) : this(peerSocket) {
        this.streamId = streamId
        msgOrMess = CandidateHandshakeMessage(candidate)
    }

    constructor(streamId: String, description: SessionDescription?, peerSocket: String?) : this(peerSocket) {
        this.streamId = streamId
        msgOrMess = when {
            // Only a type named offer, in any case, gives OfferHandshake; every other type goes to
            // the answer branch, which requires a non-null description.
            description?.type?.name.equals("offer", ignoreCase = true) -> OfferHandshake(description!!)
            else -> AnswerHandshakeMessage(description!!)
        }
    }

    /**
     * Two messages with the same peerSocket are equal even when their stream or payload differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LicodeHandshakeMessage) return false

        if (peerSocket != other.peerSocket) return false

        return true
    }

    override fun hashCode(): Int {
        return peerSocket?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "LicodeHandshakeMessage(peerSocket=$peerSocket)"
    }
}
