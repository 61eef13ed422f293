/*
 * Routes items of type T and reports each route to registered observers.
 */
package audio.router

interface OutputRouter<T> {
    val observers: RouterObserverCollection<T>

    fun route(item: T)
    fun addObserver(observer: RouterObserver<T>)
}
