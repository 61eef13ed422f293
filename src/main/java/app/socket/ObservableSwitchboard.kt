/*
 * Combines an observer registry with being an observer of switchboard events.
 */
package app.socket

import observer.ObserverApi

interface ObservableSwitchboard<T: SwitchboardObserver>: ObserverApi<T>, SwitchboardObserver
