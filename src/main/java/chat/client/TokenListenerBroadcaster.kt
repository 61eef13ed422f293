/*
 * Fans out connection events to every listener in the weak list. Each open, heartbeat or
 * state-change call posts one task per reference to the lazy executor. That task calls the
 * listener under the read lock from getLock(), but only if the reference's get() still returns it.
 */
package chat.client

import app.io.thread.IoDispatcher
import java.util.Date
import kotlin.concurrent.withLock
import app.util.WeakList

internal class TokenListenerBroadcaster: WeakList<ConnectionListener>(), ConnectionListener {

    override fun onOpen() {
        getReferences().forEach { tokenListenerRef ->
            IoDispatcher.postToLazyExecutor {
                getLock().readLock().withLock { tokenListenerRef.get()?.onOpen() }
            }
        }
    }

    /**
     * The same expiresAt Date object is handed to every listener.
     */
    override fun onHeartbeat(expiresAt: Date) {
        getReferences().forEach { tokenListenerRef ->
            IoDispatcher.postToLazyExecutor {
                getLock().readLock().withLock { tokenListenerRef.get()?.onHeartbeat(expiresAt) }
            }
        }
    }

    override fun onStateChange(status: ConnectionState) {
        getReferences().forEach { tokenListenerRef ->
            IoDispatcher.postToLazyExecutor {
                getLock().readLock().withLock { tokenListenerRef.get()?.onStateChange(status) }
            }
        }
    }
}
