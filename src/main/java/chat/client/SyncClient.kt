/*
 * Internal contract for the chat client: it exposes the connection state and storage, manages
 * connection and message listeners, connects with user credentials, authenticates, subscribes to
 * aliases and parses notifications. The create factory builds a ChatClient from a HostConfig.
 */
package chat.client

import app.auth.HostConfig
import app.channel.ChannelRegistry
import app.channel.MessageRepository

internal interface SyncClient {
    val id: String?
    val session: MessageRepository?
    val state: ConnectionState
    val storage: ChannelRegistry?
    fun addListener(chatClientObserver: ConnectionListener)
    fun removeListener(chatClientObserver: ConnectionListener)
    fun connect(userId: String, accessToken: String)
    fun disconnect()
    fun clearUserCache()
    fun authenticate(jwtToken: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    fun subscribeTo(alias: String, callback: EventListener?)
    fun removeMessageListener(observer: MessageListener)
    fun addMessageListener(observer: MessageListener)
    fun handleNotification(data: String, onNotificationObserver: ChannelListener)
    companion object {
        // Callers receive the interface type, which keeps the concrete ChatClient out of their
        // view.
        fun create(configuration: HostConfig): SyncClient {
            return ChatClient(configuration)
        }
    }
}
