/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

/** Owns the thread on which a capturer delivers its frames. */
public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private SurfaceTexture surfaceTexture;
  private VideoSink listener;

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

  /** The texture a producer draws into; its frames would go to the listening sink. */
  public synchronized SurfaceTexture getSurfaceTexture() {
    if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
    return surfaceTexture;
  }

  public void setTextureSize(int width, int height) {
    getSurfaceTexture().setDefaultBufferSize(width, height);
  }

  public void startListening(VideoSink sink) {
    listener = sink;
  }

  public void stopListening() {
    listener = null;
  }

  public synchronized void dispose() {
    stopListening();
    if (surfaceTexture != null) surfaceTexture.release();
    thread.quitSafely();
  }
}
