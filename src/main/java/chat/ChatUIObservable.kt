/*
 * Combines observer registration with ChatUIObserver calls, so one proxy serves both.
 */
package chat

import observer.ObserverApi

interface ChatUIObservable : ObserverApi<ChatUIObserver>, ChatUIObserver
