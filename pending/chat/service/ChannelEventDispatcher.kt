/*
 * Holds one UserJoinedEvent; invoking it with a ResultHandler passes that event to the handler's
 * onResult.
 */
package chat.service

import chat.response.UserJoinedEvent
import app.callback.ResultHandler

internal class ChannelEventDispatcher(private val event: UserJoinedEvent) : Function1<ResultHandler<UserJoinedEvent>, Unit> {
    override fun invoke(it: ResultHandler<UserJoinedEvent>) {
        it.onResult(event)
    }

}
