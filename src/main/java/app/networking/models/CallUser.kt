package app.networking.models

import kotlinx.serialization.Serializable

/**
 * A user in the per-call socket's `room:userConnection` and `room:connectedUsers` (keyed by alias)
 * payloads.
 */
@Serializable
data class CallUser(val userInfo: UserInfo) {
    @Serializable
    data class UserInfo(val userId: String)
}
