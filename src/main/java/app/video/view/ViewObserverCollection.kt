/*
 * Lets VideoView register observers and dispatch ViewObserver calls through one proxy.
 */
package app.video.view

import observer.ObserverApi

interface ViewObserverCollection: ViewObserver, ObserverApi<ViewObserver>
