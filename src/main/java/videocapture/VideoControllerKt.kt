/*
 * Extension functions drive a VideoController through its states: initialize goes from DISPOSED
 * through INITIALIZING to INITIALIZED, start and stop toggle STARTED and STOPPED, and fail or
 * dispose can be entered from any other state. Each transition checks the current state, updates
 * it, runs the matching hook and notifies the observers proxy.
 */
package videocapture

import observer.ObserverCollection as ObserverInvocationHandler
import app.support.CachedPropertyDelegate
import app.support.ExecutorProvider
import videocapture.VideoController.State
import videocapture.VideoController.State.*
import java.lang.reflect.Proxy

fun VideoController.getState(): State = mState

fun VideoController.dispose() {
    if (mState == DISPOSED) return

    mState = DISPOSED
    release()
    observers.onStateChanged(mState)
    observers.clear()
}

fun VideoController.fail() {
    if (mState == FAILED) return

    mState = FAILED
    handleFailure()
    observers.onStateChanged(mState)
    // Because initialize only proceeds from DISPOSED, a failed controller must be disposed before
    // it can be initialized again.
    observers.clear()
}

fun VideoController.initialize() {
    if (mState != DISPOSED) return

    mState = INITIALIZING
    observers.onStateChanged(mState)
    initializeDevice()
    // initializeDevice may call fail(); then the state is already FAILED and INITIALIZED is
    // neither set nor reported.
    if (mState == FAILED) return
    mState = INITIALIZED
    observers.onStateChanged(mState)
}

fun VideoController.start() {
    if (mState != STOPPED && mState != INITIALIZED) return

    mState = STARTED
    resumeCapture()
    observers.onStateChanged(mState)
}

fun VideoController.stop() {
    if (mState != STARTED) {
        return
    }
    mState = STOPPED
    pauseCapture()
    observers.onStateChanged(mState)
}

private var VideoController.mState: State by CachedPropertyDelegate { DISPOSED }

/** The subscribers to the [VideoController] state changes, dispatched through a proxy. */
val VideoController.observers: ObserverCollection by CachedPropertyDelegate {
    val executor = ExecutorProvider.defaultDispatcher
    Proxy.newProxyInstance(
        ObserverCollection::class.java.classLoader,
        arrayOf(ObserverCollection::class.java),
        ObserverInvocationHandler<VideoStateObserver>(executor)
    ) as ObserverCollection
}
