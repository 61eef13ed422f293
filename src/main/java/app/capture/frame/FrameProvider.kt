/*
 * Models a frame source whose lifecycle is driven by the extension functions below. Each of
 * initialize, start, stop, fail and dispose checks the current state, stores the new one in mState
 * and then calls the matching interface hook. The default hooks notify observers only when mState
 * already holds the matching state. mState starts as DISPOSED, so initialize must run before
 * start.
 */
package app.capture.frame

import app.capture.frame.FrameProvider.FrameProviderException
import app.capture.frame.FrameProvider.State
import app.capture.internal.frame.FrameProviderObserverCollection
import app.support.CachedPropertyDelegate
import app.support.ExecutorProvider
import app.video.controller.RendererController
import observer.ObserverCollection
import videocapture.SnapshotListener
import java.lang.reflect.Proxy

interface FrameProvider {
  enum class State {
    DISPOSED,
    FAILED,
    INITIALIZING,
    INITIALIZED,
    STARTED,
    STOPPED
  }

  class FrameProviderException(message: String) : RuntimeException(message)

  val state: State
    get() = mState

  val quality: FrameQuality

  fun onInitialize(renderer: RendererController) {
  }

  // Notifies the observers once the provider has been started
  fun startCapture(width: Int, height: Int, fps: Int) {
    // A hook called directly, without the extension that sets the state first, fails this check
    // and notifies nobody.
    if (state != State.STARTED) return
    observers.onStarted(this)
  }

  // Notifies the observers once the provider has been stopped
  fun stopCapture() {
    if (state != State.STOPPED) return
    observers.onStopped(this)
  }

  // Notifies the observers once the provider has been disposed
  fun release() {
    if (state != State.DISPOSED) return
    observers.onDisposed(this)
  }

  // Notifies the observers once the provider has failed
  fun onFailure(exception: FrameProviderException) {
    if (state != State.FAILED) return
    observers.onFailed(this, exception)
  }

  fun setQuality(quality: FrameQuality)

  fun setCallback(callback: SnapshotListener)

  fun addObserver(observer: FrameProviderObserver) {
    observers.add(observer)
  }
}

fun FrameProvider.dispose() {
  if (state == State.DISPOSED) return
  // The state is set before release() so that release's DISPOSED check passes, and observers are
  // cleared only after onDisposed has been sent.
  mState = State.DISPOSED

  release()
  observers.clear()
}

fun FrameProvider.fail(exception: FrameProviderException) {
  if (state == State.FAILED) return
  // fail proceeds from any other state, including DISPOSED and STOPPED.
  mState = State.FAILED

  onFailure(exception)
  observers.clear()
}

fun FrameProvider.initialize(renderer: RendererController) {
  // Only a DISPOSED provider can be initialized, so a second call while INITIALIZED does nothing.
  if (state != State.DISPOSED) return
  mState = State.INITIALIZING

  onInitialize(renderer)
  mState = State.INITIALIZED
}

fun FrameProvider.start() {
  // Starting is allowed from INITIALIZED or after a stop. Quality is read at this point, so a
  // default FrameQuality passes 640, 480 and 30.
  if (state != State.STOPPED && state != State.INITIALIZED) return
  mState = State.STARTED

  startCapture(quality.width, quality.height, quality.fps)
}

fun FrameProvider.stop() {
  if (state != State.STARTED) return
  mState = State.STOPPED

  stopCapture()
}

private var FrameProvider.mState: State by CachedPropertyDelegate { State.DISPOSED }

/**
 * Calls on this collection go through a dynamic proxy whose handler is an ObserverCollection built
 * with the default dispatcher.
 */
internal val FrameProvider.observers: FrameProviderObserverCollection by CachedPropertyDelegate {
  Proxy.newProxyInstance(
    FrameProviderObserverCollection::class.java.classLoader,
    arrayOf(FrameProviderObserverCollection::class.java),
    ObserverCollection<FrameProviderObserver>(ExecutorProvider.defaultDispatcher)
  ) as FrameProviderObserverCollection
}
