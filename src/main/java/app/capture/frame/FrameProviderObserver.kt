/*
 * Callbacks a FrameProvider sends when it starts, stops, fails or is disposed.
 */
package app.capture.frame

import app.capture.frame.FrameProvider.FrameProviderException

interface FrameProviderObserver {
  fun onDisposed(provider: FrameProvider)

  fun onStopped(provider: FrameProvider)

  fun onFailed(provider: FrameProvider, exception: FrameProviderException)

  fun onStarted(provider: FrameProvider)
}
