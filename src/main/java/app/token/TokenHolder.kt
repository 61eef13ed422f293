package app.token

/**
 * Holds the chat token string fetched with "chat:token:create".
 */
data class TokenHolder(private val token: String) : ChatToken {
    override fun getChannelId(): String = token
}
