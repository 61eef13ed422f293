package chat.client2

/**
 * State of the chat client's connection: CONNECTED once the user is authorised and the channel
 * list is loaded, FAILED after an auth error or a forced disconnection.
 */
enum class ConnectionState {
    UNINITIALIZED,
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    FAILED
}
