/*
 * Fills the text view of a text message row. The base holder's bindCommon then adds the timestamp,
 * status and alignment.
 */
package app.chat.messages

import app.chat.db.ChatDbMessage
import chat.client.SyncClient
import com.calmevo.collaboration_suite_phone_ui.chat.layout.CalmevoChatTextMessageLayout

internal class TextMessageHolder(
    chatClient: SyncClient,
    private val chatMessageLayout: CalmevoChatTextMessageLayout,
) : BaseMessageHolder(chatClient, chatMessageLayout) {

    override fun bind(message: ChatDbMessage?) {
        if (message == null) return
        with(chatMessageLayout.messageTextView!!) {
            text = message.author
            // Caps the bubble at half the screen width in pixels, for example 540 on a
            // 1080-pixel-wide display.
            maxWidth = context.resources.displayMetrics.widthPixels / 2
        }
    }
}
