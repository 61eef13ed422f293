/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Sending parameters of one RtpSender: one encoding per sender here. */
public class RtpParameters {
  public static class Encoding {
    /** Whether this encoding is sent. */
    public boolean active = true;

    Encoding() {}

    Encoding(Encoding other) {
      this.active = other.active;
    }
  }

  public final List<Encoding> encodings;

  RtpParameters(List<Encoding> encodings) {
    this.encodings = encodings;
  }

  RtpParameters copy() {
    List<Encoding> copies = new ArrayList<>();
    for (Encoding e : encodings) copies.add(new Encoding(e));
    return new RtpParameters(copies);
  }
}
