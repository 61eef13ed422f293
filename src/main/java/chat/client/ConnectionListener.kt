/*
 * Callbacks for connection opening, state transitions and heartbeat timestamps.
 */
package chat.client

import java.util.Date

interface ConnectionListener {
    fun onOpen()
    fun onStateChange(state: ConnectionState)
    fun onHeartbeat(date: Date)
}
