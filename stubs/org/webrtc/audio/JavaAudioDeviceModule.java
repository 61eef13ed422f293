/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc.audio;

import android.content.Context;

/** The Java audio device module; it opens no audio device here. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    private final Context context;

    Builder(Context context) {
      this.context = context;
    }

    public AudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(context);
    }
  }

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  private final Context context;
  private boolean released;

  private JavaAudioDeviceModule(Context context) {
    this.context = context;
  }

  @Override
  public synchronized void release() {
    released = true;
  }
}
