package app.networking.models

import kotlinx.serialization.Serializable

/**
 * Sent with `room:participant:update` when this participant joins the room's channel.
 */
@Serializable
internal class ParticipantUpdateRequest(
    val roomAlias: String,
)
