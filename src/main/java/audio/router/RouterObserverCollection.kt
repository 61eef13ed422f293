package audio.router

import observer.ObserverApi

/**
 * Both observer registry and observer, so observer methods can be called on the collection itself.
 */
interface RouterObserverCollection<T> : ObserverApi<RouterObserver<T>>, RouterObserver<T>
