/*
 * Declares the open base that every exception in this package extends, adding nothing to
 * SwitchboardException.
 */
package app.calls

import app.socket.SwitchboardException

open class ChatException(message: String) : SwitchboardException(message)
