package networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * candidate is nullable with no default, so under default Json settings its key must be present,
 * even as null.
 */
@Serializable
@SerialName("com.privator.core_av.networking.internal.models.CandidateHandshakeMessage")
internal class CandidateHandshakeMessage(
  var candidate: LicodeCandidate?,
  override val type: String = "candidate"
) : HandshakeMessage() {

  /**
   * Equality and hashing combine candidate and type; a null candidate hashes as 0.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CandidateHandshakeMessage) return false
    if (candidate != other.candidate) return false
    if (type != other.type) return false
    return true
  }

  override fun hashCode(): Int {
    var result = candidate?.hashCode() ?: 0
    result = 31 * result + type.hashCode()
    return result
  }

  override fun toString(): String {
    return "CandidateHandshakeMessage(candidate=$candidate, type=$type)"
  }
}
