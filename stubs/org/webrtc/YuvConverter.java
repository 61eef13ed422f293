/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/**
 * Converts texture buffers to I420. Without a GPU the texture's pixels cannot be read back, so the
 * result is a black I420 frame of the texture's size.
 */
public class YuvConverter {
  public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
    JavaI420Buffer out = JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
    java.nio.ByteBuffer u = out.getDataU();
    java.nio.ByteBuffer v = out.getDataV();
    for (int i = 0; i < u.capacity(); i++) u.put(i, (byte) 128);
    for (int i = 0; i < v.capacity(); i++) v.put(i, (byte) 128);
    return out;
  }

  public void release() {}
}
