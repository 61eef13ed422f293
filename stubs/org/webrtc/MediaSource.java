/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** A source of media for tracks. */
public class MediaSource {
  public enum State { INITIALIZING, LIVE, ENDED, MUTED }

  private State state = State.LIVE;

  public synchronized State state() {
    return state;
  }

  public synchronized void dispose() {
    state = State.ENDED;
  }
}
