/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** Reference count that runs a callback when it reaches zero. */
final class RefCount {
  private int count = 1;
  private final Runnable onZero;

  RefCount(Runnable onZero) {
    this.onZero = onZero;
  }

  synchronized void retain() {
    if (count <= 0) throw new IllegalStateException("retain() called on an object with refcount < 1");
    count++;
  }

  void release() {
    boolean zero;
    synchronized (this) {
      if (count <= 0) throw new IllegalStateException("release() called on an object with refcount < 1");
      zero = --count == 0;
    }
    if (zero && onZero != null) onZero.run();
  }
}
