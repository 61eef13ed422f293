/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import java.util.Collections;

/** Sends one local track of a peer connection. */
public class RtpSender {
  private final MediaStreamTrack track;
  private RtpParameters parameters =
      new RtpParameters(Collections.singletonList(new RtpParameters.Encoding()));

  RtpSender(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }

  /** A copy: changes take effect only through setParameters. */
  public synchronized RtpParameters getParameters() {
    return parameters.copy();
  }

  public synchronized boolean setParameters(RtpParameters parameters) {
    if (parameters.encodings.size() != this.parameters.encodings.size()) return false;
    this.parameters = parameters.copy();
    return true;
  }

  public String id() {
    return track.id();
  }
}
