/*
 * Single-method callback through which implementers receive a UserJoinedEvent in onResult.
 */
package app.callback

import chat.response.UserJoinedEvent

internal interface ResultHandler {
    fun onResult(result: UserJoinedEvent)
}
