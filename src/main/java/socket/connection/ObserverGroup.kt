/*
 * A list of observers that is itself an observer. Each callback is posted to IoDispatcher's lazy
 * executor, which then calls the same method on every item. The list is read only when that task
 * runs. The callbacks are final.
 */
package socket.connection

import app.flow.MainThreadList
import app.io.thread.IoDispatcher

open class ObserverGroup<T : SocketObserver> : MainThreadList<T>(), SocketObserver {

    final override fun onConnected() {
        IoDispatcher.postToLazyExecutor {
            items.forEach { it.onConnected() }
        }
    }

    final override fun onReconnected() {
        IoDispatcher.postToLazyExecutor {
            items.forEach { it.onReconnected() }
        }
    }

    final override fun onDisconnected() {
        IoDispatcher.postToLazyExecutor {
            items.forEach { it.onDisconnected() }
        }
    }

    final override fun onReconnecting() {
        IoDispatcher.postToLazyExecutor {
            items.forEach { it.onReconnecting() }
        }
    }
}
