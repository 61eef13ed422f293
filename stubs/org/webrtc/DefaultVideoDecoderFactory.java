/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** The default decoder factory; keeps its settings only. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  final EglBase.Context sharedContext;

  public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
    this.sharedContext = sharedContext;
  }
}
