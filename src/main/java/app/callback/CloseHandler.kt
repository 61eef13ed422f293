/*
 * Single-method callback through which implementers receive a UserTypingEvent in onClose.
 */
package app.callback

import chat.response.UserTypingEvent

internal interface CloseHandler {
    fun onClose(close: UserTypingEvent)
}
