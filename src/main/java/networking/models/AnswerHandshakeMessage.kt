package networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.webrtc.SessionDescription

/**
 * Only type and sdp are serialized; the SessionDescription object is transient.
 */
@Serializable
@SerialName("com.privator.core_av.networking.internal.models.AnswerHandshakeMessage")
class AnswerHandshakeMessage(
  @Transient
  private var sessionDescription: SessionDescription? = null,
  override val type: String = "answer"
) : HandshakeMessage() {

  /**
   * Taken from sessionDescription at construction. After decoding, sessionDescription is null and
   * only this SDP text remains.
   */
  private var sdp = sessionDescription?.description

  // Falls back to an answer built from the received SDP when no description was given.
  fun getSessionDescription(): SessionDescription = this.sessionDescription ?: SessionDescription(SessionDescription.Type.ANSWER, this.sdp)

  /**
   * Equality and hashing use only sessionDescription and type.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AnswerHandshakeMessage) return false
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
    return "AnswerHandshakeMessage(sessionDescription=$sessionDescription, type=$type)"
  }
}
