package chat.client2

import app.auth.HostConfig
import chat.service.ChatService
import socket.connection.ConfiguredSocketConnection

/**
 * The chat client of a host: a [ChatClient2] over its own [ChatService] and chat socket, built
 * from the host's configuration. Disconnecting also closes the chat socket.
 */
internal class ChatSession private constructor(private val service: ChatService) : ChatClient2(service) {

    constructor(configuration: HostConfig) :
            this(ChatService(configuration, ConfiguredSocketConnection(configuration)))

    override fun disconnect() {
        super.disconnect()
        service.disconnect()
    }
}
