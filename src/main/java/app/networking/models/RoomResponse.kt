package app.networking.models

import kotlinx.serialization.Serializable

/**
 * A room and the user an event or answer is about; userAlias may be missing from the payload.
 */
@Serializable
class RoomResponse(
    val roomAlias: String,
    val userAlias: String? = null,
)
