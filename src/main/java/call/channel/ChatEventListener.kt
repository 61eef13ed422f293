/*
 * Callbacks that a chat channel observer receives for messages, errors, socket events, closing and
 * connection-state changes.
 */
package call.channel

import app.socket.SwitchboardObserver
import app.webrtc.session.RoomToken

interface ChatEventListener : SwitchboardObserver {
    fun onError(error: MessageException)
    fun onMessageReceived(message: String)
    fun onConnectionError(message: String)
    fun onSocketEvent(roomToken: RoomToken, connectionId: String?)
    fun onClose(reason: String)
    fun onStateUpdated(connected: Boolean)
}
