package call2

import observer.ObserverApi

/**
 * Interface for [CallEventsObserver] objects
 */
interface CallEventsObserverProxy : ObserverApi<CallEventsObserver>, CallEventsObserver
