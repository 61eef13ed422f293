/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import android.hardware.Camera;

/** One opened Camera1 camera. */
public class Camera1Session {
  /** The platform camera of this session, or null when the platform cannot open it. */
  public final Camera camera;

  Camera1Session(int cameraIndex) {
    Camera opened;
    try {
      opened = Camera.open(cameraIndex);
    } catch (RuntimeException e) {
      opened = null;
    }
    camera = opened;
  }
}
