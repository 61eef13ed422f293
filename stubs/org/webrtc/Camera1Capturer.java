/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** Camera1 capturer of the stand-in; each opened camera is a Camera1Session. */
public class Camera1Capturer extends StandInCamera.Capturer {
  private Camera1Session currentSession;

  Camera1Capturer(Camera1Enumerator enumerator, String deviceName,
      CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    super(enumerator, deviceName, eventsHandler);
  }

  @Override
  void onOpened(String name) {
    currentSession = new Camera1Session(Camera1Enumerator.indexOf(name));
  }

  /** The session of the open camera, or null before the first start. */
  public synchronized Object getCurrentSession() {
    return currentSession;
  }
}
