/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import android.content.Context;
import android.os.Build;
import java.util.List;

/** Camera2 enumerator of the stand-in: camera "0" faces back, camera "1" faces front. */
public class Camera2Enumerator implements CameraEnumerator {
  private static final String[] NAMES = {"0", "1"};

  final Context context;

  public Camera2Enumerator(Context context) {
    this.context = context;
  }

  public static boolean isSupported(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  @Override
  public String[] getDeviceNames() {
    return NAMES.clone();
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return "1".equals(deviceName);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return "0".equals(deviceName);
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
    return new StandInCamera.Capturer(this, deviceName, eventsHandler);
  }
}
