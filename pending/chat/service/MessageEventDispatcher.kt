/*
 * Holds one UserLeftEvent; invoking it with a StatusHandler forwards that event to the handler's
 * onStatus.
 */
package chat.service

import app.callback.StatusHandler
import chat.response.UserLeftEvent

internal class MessageEventDispatcher(private val event: UserLeftEvent) : Function1<StatusHandler<UserLeftEvent>, Unit> {
    override fun invoke(it: StatusHandler<UserLeftEvent>) {
        it.onStatus(event)
    }
}
