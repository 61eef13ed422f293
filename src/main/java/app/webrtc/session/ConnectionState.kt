/*
 * Seven states that a room session reports through getConnectionState and
 * onConnectionStateChanged.
 */
package app.webrtc.session

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    DISPOSING,
    DISPOSED,
    FAILED
}
