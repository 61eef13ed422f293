package app.token

/**
 * The chat access token (a JWT) that the chat socket sends in its "token" header.
 */
interface ChatToken {
    fun getChannelId(): String
}
