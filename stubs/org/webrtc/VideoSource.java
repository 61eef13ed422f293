/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video source: frames given to its capturer observer are adapted to the requested output format
 * (crop to its aspect ratio, scale down, drop frames above its rate), pass through the video
 * processor if one is set, and reach the tracks made from it.
 */
public class VideoSource extends MediaSource {
  private final boolean isScreencast;
  private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private VideoProcessor videoProcessor;
  private int maxWidth;
  private int maxHeight;
  private int maxFps;
  private long lastFrameNs = -1;
  private boolean running;

  private final VideoSink toTracks = frame -> {
    for (VideoTrack track : tracks) track.deliver(frame);
  };

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      VideoProcessor processor;
      synchronized (VideoSource.this) {
        running = success;
        processor = videoProcessor;
      }
      if (processor != null) processor.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
      VideoProcessor processor;
      synchronized (VideoSource.this) {
        running = false;
        processor = videoProcessor;
      }
      if (processor != null) processor.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      VideoProcessor.FrameAdaptationParameters parameters = adapt(frame);
      VideoProcessor processor;
      synchronized (VideoSource.this) {
        processor = videoProcessor;
      }
      if (processor != null) {
        processor.onFrameCaptured(frame, parameters);
        return;
      }
      VideoFrame adapted = VideoProcessor.applyFrameAdaptationParameters(frame, parameters);
      if (adapted != null) {
        toTracks.onFrame(adapted);
        adapted.release();
      }
    }
  };

  public VideoSource(boolean isScreencast) {
    this.isScreencast = isScreencast;
  }

  public boolean isScreencast() {
    return isScreencast;
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void setVideoProcessor(VideoProcessor newProcessor) {
    VideoProcessor old;
    synchronized (this) {
      old = videoProcessor;
      videoProcessor = newProcessor;
    }
    if (old != null) old.setSink(null);
    if (newProcessor != null) {
      newProcessor.setSink(toTracks);
      if (running) newProcessor.onCapturerStarted(true);
    }
  }

  /** Frames larger than width x height (either orientation) or faster than fps are adapted. */
  public synchronized void adaptOutputFormat(int width, int height, int fps) {
    maxWidth = Math.max(width, height);
    maxHeight = Math.min(width, height);
    maxFps = fps;
  }

  void addTrack(VideoTrack track) {
    tracks.addIfAbsent(track);
  }

  private synchronized VideoProcessor.FrameAdaptationParameters adapt(VideoFrame frame) {
    int width = frame.getBuffer().getWidth();
    int height = frame.getBuffer().getHeight();
    long ts = frame.getTimestampNs();
    boolean drop = false;
    if (maxFps > 0 && lastFrameNs >= 0 && ts - lastFrameNs < 1_000_000_000L / maxFps) drop = true;
    if (!drop) lastFrameNs = ts;
    int cropW = width;
    int cropH = height;
    int scaleW = width;
    int scaleH = height;
    if (maxWidth > 0 && maxHeight > 0) {
      boolean landscape = width >= height;
      int targetW = landscape ? maxWidth : maxHeight;
      int targetH = landscape ? maxHeight : maxWidth;
      // crop to the target aspect ratio, then scale down (never up)
      if ((long) width * targetH > (long) height * targetW) {
        cropW = (int) ((long) height * targetW / targetH);
      } else {
        cropH = (int) ((long) width * targetH / targetW);
      }
      scaleW = Math.min(cropW, targetW) & ~1;
      scaleH = Math.min(cropH, targetH) & ~1;
    }
    return new VideoProcessor.FrameAdaptationParameters((width - cropW) / 2, (height - cropH) / 2,
        cropW, cropH, scaleW, scaleH, ts, drop);
  }

  @Override
  public void dispose() {
    setVideoProcessor(null);
    tracks.clear();
    super.dispose();
  }
}
