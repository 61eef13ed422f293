/*
 * Forwards each incoming chat message to every listener, posting one lazy-executor task per
 * reference and skipping references whose get() returns null.
 */
package chat.client

import app.io.thread.IoDispatcher
import chat2.IncomingChatMessage
import kotlin.concurrent.withLock
import app.util.WeakList

internal class IncomingMessageBroadcaster: WeakList<MessageListener>(), MessageListener {

    override fun onMessage(incomingChatMessage: IncomingChatMessage) {
        getReferences().forEach { msgListenerRef ->
            IoDispatcher.postToLazyExecutor {
                getLock().readLock().withLock { msgListenerRef.get()?.onMessage(incomingChatMessage) }
            }
        }
    }

}
