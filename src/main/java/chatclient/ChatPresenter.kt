package chatclient

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.chat.db.ChatDbMessage
import app.channel.MessageStorageAction
import chat.client.ChatController
import chat.client.SyncClient
import chat.client.SyncListener
import chat.response.UserPresenceEvent
import logging.PriorityLogger

/** The chat client and the chat screen's controller, under the names the chat screen gives them. */
internal typealias ChatClient = SyncClient
internal typealias ChatPresenter = ChatController

/** What the chat screen is told by its controller. */
internal interface ChatScreenListener {
    fun onSession(message: ChatDbMessage)
    fun onBatch(messages: List<ChatDbMessage>)
    fun onUpdate(userPresenceEvent: UserPresenceEvent)
    fun onReset()
    fun onOnlineStateLost()
    fun onChatUnavailable()
    fun onCallStatusChanged(inACall: Boolean)
}

/**
 * The controller of [roomKey]'s messages in [recyclerView], telling [screen] of its events: the
 * chat closed makes it unavailable, a lost connection and a new one reach the screen's states.
 */
internal fun ChatPresenter(activity: AppCompatActivity, chatClient: SyncClient, roomKey: String?, screen: ChatScreenListener,
                           recyclerView: RecyclerView?, onClosed: MessageStorageAction?, logger: PriorityLogger?) =
    ChatController(activity, chatClient, roomKey, object : SyncListener {
        override fun onStart() = screen.onChatUnavailable()
        override fun onStop() = screen.onOnlineStateLost()
        // The other user's typing: the screen shows no typing state.
        override fun onReady(ready: Boolean) = Unit
        override fun onReset() = screen.onReset()
        override fun onBatch(messages: List<ChatDbMessage>) = screen.onBatch(messages)
        override fun onUpdate(event: UserPresenceEvent) = screen.onUpdate(event)
        override fun onSession(message: ChatDbMessage) = screen.onSession(message)
    }, recyclerView, onClosed, logger)
