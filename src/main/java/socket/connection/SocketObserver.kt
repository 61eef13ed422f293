package socket.connection

/**
 * Receives the connection events of a [SocketConnection] through its [ObserverGroup].
 */
interface SocketObserver {

    fun onConnected()

    fun onReconnected()

    fun onDisconnected()

    fun onReconnecting()
}
