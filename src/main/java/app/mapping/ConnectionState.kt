/*
 * Lifecycle phases a SocketConnection moves through and reports to its listener.
 */
package app.mapping

internal enum class ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING
}
