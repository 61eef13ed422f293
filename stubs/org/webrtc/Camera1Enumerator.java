/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import java.util.List;

/** Camera1 enumerator of the stand-in: camera 0 faces back, camera 1 faces front. */
public class Camera1Enumerator implements CameraEnumerator {
  private static final String[] NAMES = {
    "Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"
  };

  private final boolean captureToTexture;

  public Camera1Enumerator(boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
  }

  @Override
  public String[] getDeviceNames() {
    return NAMES.clone();
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return NAMES[1].equals(deviceName);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return NAMES[0].equals(deviceName);
  }

  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    if (!isFrontFacing(deviceName) && !isBackFacing(deviceName)) {
      throw new IllegalArgumentException("No such camera: " + deviceName);
    }
    return StandInCamera.FORMATS;
  }

  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Camera1Capturer(this, deviceName, eventsHandler);
  }

  static int indexOf(String deviceName) {
    return NAMES[1].equals(deviceName) ? 1 : 0;
  }
}
