/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** An NV21 frame (Y plane, then interleaved V/U) held in a byte array. */
public class NV21Buffer implements VideoFrame.Buffer {
  private final byte[] data;
  private final int width;
  private final int height;
  private final RefCount refCount;

  public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
    this.data = data;
    this.width = width;
    this.height = height;
    this.refCount = new RefCount(releaseCallback);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    JavaI420Buffer out = JavaI420Buffer.allocate(width, height);
    java.nio.ByteBuffer y = out.getDataY();
    java.nio.ByteBuffer u = out.getDataU();
    java.nio.ByteBuffer v = out.getDataV();
    for (int row = 0; row < height; row++) {
      y.position(row * out.getStrideY());
      y.put(data, row * width, width);
    }
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    int uvStart = width * height;
    for (int row = 0; row < chromaHeight; row++) {
      for (int col = 0; col < chromaWidth; col++) {
        int index = uvStart + row * chromaWidth * 2 + col * 2;
        v.put(row * out.getStrideV() + col, data[index]);
        u.put(row * out.getStrideU() + col, data[index + 1]);
      }
    }
    return out;
  }

  @Override public void retain() { refCount.retain(); }
  @Override public void release() { refCount.release(); }

  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    VideoFrame.I420Buffer i420 = toI420();
    VideoFrame.Buffer result = JavaI420Buffer.cropAndScaleI420(
        i420, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    i420.release();
    return result;
  }
}
