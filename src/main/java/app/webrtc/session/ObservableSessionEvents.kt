/*
 * Combines the SessionEvents callbacks with ObserverApi over SessionEvents in a single type.
 */
package app.webrtc.session

import observer.ObserverApi

interface ObservableSessionEvents : SessionEvents, ObserverApi<SessionEvents>
