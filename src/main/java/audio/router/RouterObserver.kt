/*
 * Route callbacks; since T is contravariant, an observer of AudioDevice also accepts Bluetooth
 * device events.
 */
package audio.router

interface RouterObserver<in T> {
    fun onRouteStarted(item: T)
    fun onRouteCompleted(item: T)
    fun onRouteFailed(item: T, error: RouterException)
    fun onItemReleased(item: T)
}
