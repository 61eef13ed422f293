/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** A video track: frames its source delivers reach every added sink while the track is enabled. */
public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

  public VideoTrack(String id) {
    super(id);
  }

  @Override
  public String kind() {
    return VIDEO_TRACK_KIND;
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  /** Called by the source for each frame. */
  void deliver(VideoFrame frame) {
    if (!enabled() || state() == State.ENDED) return;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  @Override
  public synchronized void dispose() {
    sinks.clear();
    super.dispose();
  }
}
