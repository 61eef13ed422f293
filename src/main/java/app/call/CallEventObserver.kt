/*
 * Joins ObserverApi, typed on CallEventListener, with that listener's own callbacks.
 */
package app.call

import observer.ObserverApi

interface CallEventObserver : ObserverApi<CallEventListener>, CallEventListener
