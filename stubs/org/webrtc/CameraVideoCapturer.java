/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** A camera capturer that can switch between the cameras its enumerator lists. */
public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);

    void onCameraDisconnected();

    void onCameraFreezed(String errorDescription);

    void onCameraOpening(String cameraName);

    void onFirstFrameAvailable();

    void onCameraClosed();
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void switchCamera(CameraSwitchHandler switchEventsHandler);

  void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
