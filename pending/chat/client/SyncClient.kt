package chat.client

import app.auth.HostConfig
import app.channel.ChannelRegistry
import app.channel.MessageRepository

interface SyncClient {
    val id: String
    val session: MessageRepository
    val state: ConnectionState
    val config: ChannelRegistry
    fun addListener(listener: ConnectionListener)
    fun removeListener(listener: ConnectionListener)
    fun connect()
    fun disconnect()
    fun authenticate(alias: String, token: String)
    fun subscribe(channel: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    fun subscribeTo(channel: String, listener: EventListener)
    fun setErrorHandler(handler: MessageListener)
    fun addErrorHandler(handler: MessageListener)
    fun addMessageHandler(channel: String, listener: ChannelListener)
    companion object {
        // Callers see only the SyncClient interface. Each call builds a new ChatClient from the
        // given HostConfig, so nothing is shared between instances.
        fun create(configuration: HostConfig): SyncClient {
            return ChatClient(configuration)
        }
    }
}
