/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The cameras of the stand-in: one back and one front camera with the same formats. A started
 * capturer delivers generated frames (a moving grey ramp) of the requested size and rate on the
 * SurfaceTextureHelper's thread.
 */
class StandInCamera {
  static final List<CameraEnumerationAndroid.CaptureFormat> FORMATS = Arrays.asList(
      new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15000, 30000),
      new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 30000),
      new CameraEnumerationAndroid.CaptureFormat(320, 240, 15000, 30000));

  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "stand-in-camera-timer");
    t.setDaemon(true);
    return t;
  });

  /** A capturer over the cameras of one enumerator. */
  static class Capturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ScheduledFuture<?> ticking;
    private int width;
    private int height;
    private int framerate;
    private int frameCount;
    private boolean firstFrame;

    Capturer(CameraEnumerator enumerator, String deviceName, CameraEventsHandler eventsHandler) {
      this.enumerator = enumerator;
      this.deviceName = deviceName;
      this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
        CapturerObserver capturerObserver) {
      this.helper = surfaceTextureHelper;
      this.observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
      if (observer == null) throw new IllegalStateException("Capturer not initialized");
      this.width = width;
      this.height = height;
      // A rate of zero or below becomes 30, and the size is used as given rather than matched to
      // the nearest supported camera format as WebRTC's camera capturers do; started is also
      // reported at once instead of after the camera opens.
      this.framerate = framerate <= 0 ? 30 : framerate;
      openCamera();
      observer.onCapturerStarted(true);
    }

    private void openCamera() {
      firstFrame = true;
      if (eventsHandler != null) eventsHandler.onCameraOpening(deviceName);
      onOpened(deviceName);
      ticking = TIMER.scheduleAtFixedRate(
          this::tick, 0, 1000L / framerate, TimeUnit.MILLISECONDS);
    }

    /** Called when a camera has been opened. */
    void onOpened(String name) {}

    private void closeCamera() {
      if (ticking != null) ticking.cancel(false);
      ticking = null;
      if (eventsHandler != null) eventsHandler.onCameraClosed();
    }

    private void tick() {
      Handler handler = helper == null ? null : helper.getHandler();
      if (handler == null) return;
      handler.post(() -> {
        VideoFrame frame;
        boolean first;
        CapturerObserver target;
        synchronized (this) {
          if (ticking == null) return;
          frame = new VideoFrame(generate(width, height, frameCount++), 0, System.nanoTime());
          first = firstFrame;
          firstFrame = false;
          target = observer;
        }
        if (first && eventsHandler != null) eventsHandler.onFirstFrameAvailable();
        target.onFrameCaptured(frame);
        frame.release();
      });
    }

    @Override
    public synchronized void stopCapture() {
      if (ticking == null) return;
      closeCamera();
      observer.onCapturerStopped();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
      boolean running = ticking != null;
      if (running) closeCamera();
      this.width = width;
      this.height = height;
      this.framerate = framerate <= 0 ? 30 : framerate;
      if (running) openCamera();
    }

    @Override
    public void dispose() {
      stopCapture();
    }

    @Override
    public boolean isScreencast() {
      return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
      String[] names = enumerator.getDeviceNames();
      int index = Arrays.asList(names).indexOf(deviceName);
      // With a single device name this reopens the same camera and reports success, whereas
      // WebRTC's camera capturers report a switch error when there are fewer than two cameras.
      switchCamera(switchEventsHandler, names[(index + 1) % names.length]);
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
      boolean known = Arrays.asList(enumerator.getDeviceNames()).contains(cameraName);
      synchronized (this) {
        if (!known || ticking == null) {
          if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchError(
                known ? "Camera switch failed: no camera is capturing." : "Camera " + cameraName + " does not exist.");
          }
          return;
        }
        closeCamera();
        deviceName = cameraName;
        openCamera();
      }
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
      }
    }

    synchronized String getDeviceName() {
      return deviceName;
    }
  }

  static JavaI420Buffer generate(int width, int height, int frameCount) {
    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
    ByteBuffer y = buffer.getDataY();
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        y.put(row * buffer.getStrideY() + col, (byte) ((row + col + frameCount) & 0xFF));
      }
    }
    ByteBuffer u = buffer.getDataU();
    ByteBuffer v = buffer.getDataV();
    for (int i = 0; i < u.capacity(); i++) u.put(i, (byte) 128);
    for (int i = 0; i < v.capacity(); i++) v.put(i, (byte) 128);
    return buffer;
  }
}
