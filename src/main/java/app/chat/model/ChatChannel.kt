/*
 * Serializable chat channel model with a fixed SerialName for kotlinx.serialization; fields that
 * have defaults may be absent from the input. Equality and hashing use channelId alone, so copies
 * with different messages, participants or timestamps count as the same channel in sets and map
 * keys. toString prints every field.
 */
package app.chat.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.android_chat_sdk.chat_service.model.Channel")
class ChatChannel(
    val channelId: String,
    val companyId: String,
    val friendlyName: String? = null,
    val participants: List<String>,
    val lastMessage: Message? = null,
    val lastReadUserMessage: List<UserConsumptionIndex>,
    val createdAt: String,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val otoUniqueName: String? = null,
    val roomAlias: String? = null,
) {
    // Channels are identified by their id only
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is ChatChannel -> {
                // For example, a refreshed copy with a newer lastMessage equals the stale one, so
                // equality-based lookups and removals match either copy.
                this.channelId == other.channelId
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        // This matches equals: hashing only channelId keeps equal channels in the same hash
        // bucket.
        return channelId.hashCode()
    }

    override fun toString(): String {
        // The printed label is "Channel(", not the class name.
        return "Channel(channelId=" + channelId + ", companyId=" + companyId + ", friendlyName=" + friendlyName +
            ", participants=" + participants + ", lastMessage=" + lastMessage +
            ", lastReadUserMessage=" + lastReadUserMessage + ", createdAt=" + createdAt +
            ", updatedAt=" + updatedAt + ", deletedAt=" + deletedAt + ", otoUniqueName=" + otoUniqueName +
            ", roomAlias=" + roomAlias + ")"
    }
}
