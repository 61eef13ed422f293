package networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an entry may carry only a url.
 */
@Serializable
@SerialName("com.privator.core_av.networking.internal.models.IceServer")
class IceServer(
  var url: String? = null,
  var username: String? = null,
  var credential: String? = null
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IceServer) return false

    if (url != other.url) return false
    if (username != other.username) return false
    if (credential != other.credential) return false

    return true
  }

  /**
   * Fields are combined with factor 31 in the order equals checks them, with nulls counting as 0.
   */
  override fun hashCode(): Int {
    var result = url?.hashCode() ?: 0
    result = 31 * result + (username?.hashCode() ?: 0)
    result = 31 * result + (credential?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "IceServer(url=$url, username=$username, credential=$credential)"
  }
}
