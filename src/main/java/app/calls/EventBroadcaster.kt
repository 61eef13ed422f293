/*
 * Combines ObserverApi over EventListener with EventListener itself, so one object plays both
 * roles.
 */
package app.calls

import observer.ObserverApi

interface EventBroadcaster : ObserverApi<EventListener>, EventListener
