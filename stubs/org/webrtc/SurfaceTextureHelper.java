/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

/** Owns the thread on which a capturer delivers its frames. */
public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public Handler getHandler() {
    return handler;
  }

  public void dispose() {
    thread.quitSafely();
  }
}
