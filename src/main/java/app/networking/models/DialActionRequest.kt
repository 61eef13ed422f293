package app.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is pinned and does not follow this package.
 */
@Serializable
@SerialName("com.privator.communication_center.networking.models.DialActionRequest")
class DialActionRequest(
    var roomAlias: String,
)
