/*
 * An ObserverGroup over plain SocketObserver items, with no additions.
 */
package socket.connection

open class SimpleObserverGroup : ObserverGroup<SocketObserver>()
