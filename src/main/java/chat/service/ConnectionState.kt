/*
 * Lists five connection phases, including the transitional states between disconnected and
 * connected.
 */
package chat.service

internal enum class ConnectionState {
    DISCONNECTED,
    DISCONNECTING,
    CONNECTING,
    RECONNECTING,
    CONNECTED
}
