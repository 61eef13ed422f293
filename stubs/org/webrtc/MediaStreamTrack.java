/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** A local or remote media track that can be enabled and disabled. */
public abstract class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum State { LIVE, ENDED }

  private final String id;
  private boolean enabled = true;
  private State state = State.LIVE;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public abstract String kind();

  public synchronized boolean enabled() {
    return enabled;
  }

  public synchronized boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public synchronized State state() {
    return state;
  }

  public synchronized void dispose() {
    state = State.ENDED;
  }

  @Override
  public String toString() {
    return kind() + "Track(" + id + ", enabled=" + enabled + ")";
  }
}
