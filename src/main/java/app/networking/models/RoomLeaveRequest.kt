package app.networking.models

import kotlinx.serialization.Serializable

/**
 * Sent with `room:leave`; reason is the server name of the end reason, e.g. "hangup".
 */
@Serializable
internal class RoomLeaveRequest(
    val roomAlias: String,
    val reason: String? = null,
)
