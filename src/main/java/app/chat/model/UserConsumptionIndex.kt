package app.chat.model

import kotlinx.serialization.Serializable

@Serializable
public data class UserConsumptionIndex(
    val userId: String,
    val message: MessageIndex,
) {
    // Two indexes are equal when they share the user and the message id; createdAt is ignored.
    override fun equals(other: Any?): Boolean {
        val index = other as? UserConsumptionIndex ?: return false
        return userId == index.userId && message.id == index.message.id
    }

    /**
     * Uses the same fields as equals; changing message.id while stored in a hash set strands the
     * entry.
     */
    override fun hashCode(): Int = userId.hashCode() * 31 + message.id.hashCode()

    @Serializable
    public data class MessageIndex(
        var id: String,
        val createdAt: String
    )
}
