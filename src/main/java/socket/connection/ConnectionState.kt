/*
 * States that SocketConnection moves between as socket events and calls arrive.
 */
package socket.connection

enum class ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING
}
