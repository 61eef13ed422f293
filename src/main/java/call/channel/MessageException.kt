/*
 * Error type passed to ChatEventListener.onError; it carries only a message.
 */
package call.channel

import app.socket.SwitchboardException

class MessageException(override val message: String) : SwitchboardException(message)
