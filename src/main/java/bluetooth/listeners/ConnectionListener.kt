/*
 * Two callbacks: one as a connection begins, one once it ends.
 */
package bluetooth.listeners

/**
 * Connection listener
 */
internal interface ConnectionListener {

    fun onConnecting()

    fun onDisconnected()
}
