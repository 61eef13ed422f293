/*
 * Receives request events with callbacks to answer them, plus lifecycle notifications naming the
 * connection that changed.
 */
package app.socket

import call2.CustomEvent

interface SwitchboardObserver {
    fun request(
        event: CustomEvent,
        success: (Any?) -> Unit,
        onError: (type: String, message: String) -> Unit
    )
    fun onConnected(
        socket: SwitchboardConnection<*, *>
    )
    fun onDisconnected(
        socket: SwitchboardConnection<*, *>
    )
    fun onReconnecting(
        socket: SwitchboardConnection<*, *>
    )
}
