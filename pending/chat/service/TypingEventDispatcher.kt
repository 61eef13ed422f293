/*
 * Holds one UserPresenceEvent; invoking it with an ErrorHandler passes that event to the handler's
 * onError.
 */
package chat.service

import app.callback.ErrorHandler
import chat.response.UserPresenceEvent

internal class TypingEventDispatcher(private val event: UserPresenceEvent) : Function1<ErrorHandler<UserPresenceEvent>, Unit> {
    override fun invoke(it: ErrorHandler<UserPresenceEvent>) {
        it.onError(event)
    }

}
