/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** An EGL environment; here it holds only a context token shared by factories and helpers. */
public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  Context getEglBaseContext();

  void release();

  static EglBase create() {
    return new EglBase() {
      private final Context context = () -> 0L;

      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }
}
