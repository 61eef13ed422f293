package call2

import observer.ObserverApi

/**
 * Interface for [CallObserver] objects
 */
interface CallObserverProxy : ObserverApi<CallObserver>, CallObserver
