/*
 * Lists the four lifecycle states a switchboard connection reports through state.
 */
package app.socket

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
