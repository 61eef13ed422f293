package videocapture

import observer.ObserverApi

/**
 * Observers collection that allows adding, removing and notifying [VideoStateObserver]s.
 */
interface ObserverCollection : VideoStateObserver, ObserverApi<VideoStateObserver>
