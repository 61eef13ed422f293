/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** An audio track; no samples pass through it here. */
public class AudioTrack extends MediaStreamTrack {
  public AudioTrack(String id) {
    super(id);
  }

  @Override
  public String kind() {
    return AUDIO_TRACK_KIND;
  }
}
