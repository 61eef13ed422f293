package app.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Alternative names apply only when decoding; encoding always writes the "reason" key.
 */
@Serializable
@SerialName("com.privator.communication_center.networking.models.ParticipantUpdateResponse")
class ParticipantUpdateResponse(
    val roomAlias: String,
    val userAlias: String,
    // The server may send this value as either "reason" or "state"
    @JsonNames("reason", "state")
    val reason: String?,
) {
    companion object
}
