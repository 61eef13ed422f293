/*
 * Data for one incoming chat message: its channel, participant aliases, receiver, author and body.
 */
package chat2

data class IncomingChatMessage(
    val id: Long,
    val channelId: String,
    val channelName: String,
    val participantsAlias: List<String>,
    val receiver: String,
    val author: String,
    val messageBody: String
)
