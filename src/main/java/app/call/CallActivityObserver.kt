/*
 * Joins ObserverApi, typed on CallActivityListener, with that listener's own callbacks.
 */
package app.call

import observer.ObserverApi

interface CallActivityObserver : ObserverApi<CallActivityListener>, CallActivityListener
