/*
 * Combines observer registration with ChatObserver calls, so one proxy serves both.
 */
package chat

import observer.ObserverApi

interface ChatObservable : ObserverApi<ChatObserver>, ChatObserver
