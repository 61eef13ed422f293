package app.capture.internal.frame

import app.capture.frame.FrameProviderObserver
import observer.ObserverApi

/**
 * Keeps a frame provider's observers and is itself a [FrameProviderObserver] that tells them all.
 */
interface FrameProviderObserverCollection : FrameProviderObserver, ObserverApi<FrameProviderObserver>
