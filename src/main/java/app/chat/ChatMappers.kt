package app.chat

import androidx.recyclerview.widget.RecyclerView
import app.chat.model.ChatChannel
import app.member.Member
import app.messages.ChannelMessages
import app.util.DateFormatter
import chat.service.ChatServiceListeners
import chat.service.ChatServiceQueries
import com.privator.android_chat_sdk.ui.StickyHeaderDecoration
import org.json.JSONObject

/**
 * Convert a ChatChannel in a Conversation
 *
 * @param messageAPI the message api to hook
 * @param channelAPI the channel api to hook
 */
internal fun ChatChannel.toConversation(
    messageAPI: ChatServiceQueries,
    channelAPI: ChatServiceListeners
): InternalChannel {

    val msgs = ChannelMessages(channelId, messageAPI)
    val mems = object : Conversation.Internal.Members {
        // Each participant is paired with the last-read record whose userId matches it, or null
        // when none matches.
        override val items = participants.map { Member(channelId, it, lastReadUserMessage.find { lRUM -> lRUM.userId == it }) }.toMutableList()
    }

    // createdAt is always parsed; updatedAt and deletedAt stay null when absent.
    val createdAt = DateFormatter.isoFormat.parse(createdAt)
    val updatedAt = updatedAt?.let { DateFormatter.isoFormat.parse(it) }
    val deletedAt = deletedAt?.let { DateFormatter.isoFormat.parse(it) }

    return InternalChannel(
        sid = channelId,
        companyId = companyId,
        title = friendlyName,
        subject = otoUniqueName,
        description = roomAlias,
        dateCreated = createdAt,
        updatedAt = updatedAt,
        lastActivityAt = deletedAt,
        messages = msgs,
        members = mems,
        userConsumptionIndexes = lastReadUserMessage,
        channelAPI = channelAPI
    )
}

/**
 * Extension method used to create a MessageItem for a RecyclerView in the moment the message is sent by the user.
 * @param section the section at which the item is bound
 * @param text the message text
 */
internal fun RecyclerView.createMessageItem(section: Int, text: String) =
    runCatching {
        // If attaching fails, the failure is swallowed and null is returned instead of throwing.
        StickyHeaderDecoration.attach(this, section, text)
    }.getOrNull()

/**
 * A missing key or a JSON null gives the fallback, but any exception gives an empty string, not
 * the fallback.
 */
internal fun JSONObject.getStringOr(key: String, fallback: String) =
    runCatching { if (!isNull(key)) optString(key, fallback) else fallback }.getOrDefault("")
