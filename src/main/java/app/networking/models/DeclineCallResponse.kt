package app.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * reason may be absent from the JSON and then decodes as null.
 */
@Serializable
@SerialName("com.privator.communication_center.networking.models.DeclineCallResponse")
class DeclineCallResponse(
    var roomAlias: String,
    var userAlias: String,
    var reason: String? = null,
)
