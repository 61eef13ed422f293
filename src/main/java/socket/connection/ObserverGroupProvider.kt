/*
 * Exposes the observer group that a connection notifies of state changes.
 */
package socket.connection

interface ObserverGroupProvider<F : SocketObserver, T : ObserverGroup<F>> {

    fun getObservers(): T
}
