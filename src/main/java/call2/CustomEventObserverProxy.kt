package call2

import observer.ObserverApi

/**
 * Interface for [CustomEventObserver] objects
 */
interface CustomEventObserverProxy : ObserverApi<CustomEventObserver>, CustomEventObserver
