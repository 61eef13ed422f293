/*
 * Carries an offer session description as a handshake message. When built from a
 * SessionDescription, it keeps that object out of serialization and copies its text into the
 * private sdp field, which is serialized. After deserialization only sdp is set, so
 * getSessionDescription rebuilds an OFFER description from it.
 */
package networking.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.webrtc.SessionDescription

@Serializable
internal class OfferHandshake(
    @Transient
    private val sessionDescription: SessionDescription? = null,
    override val type: String = "offer"
) : HandshakeMessage() {

    private var sdp: String? = sessionDescription?.description
        set(value) {
            field = value
        }

    fun getSessionDescription(): SessionDescription {
        return sessionDescription ?: SessionDescription(SessionDescription.Type.OFFER, sdp)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OfferHandshake) return false

        // Compares the transient description, so two deserialized instances, both holding null,
        // compare on type alone.
        if (sessionDescription != other.sessionDescription) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionDescription?.hashCode() ?: 0
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "OfferHandshakeMessage(sessionDescription=$sessionDescription, type=$type)"
    }
}
