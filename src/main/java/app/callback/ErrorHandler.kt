/*
 * Single-method callback; onError receives a UserPresenceEvent, which may be null.
 */
package app.callback

import chat.response.UserPresenceEvent

internal interface ErrorHandler {
    fun onError(error: UserPresenceEvent?)
}
