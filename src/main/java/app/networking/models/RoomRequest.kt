package app.networking.models

import kotlinx.serialization.Serializable

/**
 * Names the room a switchboard request is about, e.g. `room:upgrade_video`.
 */
@Serializable
internal class RoomRequest(
    val roomAlias: String,
)
