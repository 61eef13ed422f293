/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** Camera capture formats. */
public class CameraEnumerationAndroid {
  public static class CaptureFormat {
    public static class FramerateRange {
      /** Frames per second times 1000, as the camera APIs report them. */
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;

    public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
      this.width = width;
      this.height = height;
      this.framerate = new FramerateRange(minFramerate, maxFramerate);
    }

    @Override
    public String toString() {
      return width + "x" + height + "@[" + framerate.min + ":" + framerate.max + "]";
    }
  }
}
