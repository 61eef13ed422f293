/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** I420 planes held in Java ByteBuffers. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideU;
  private final int strideV;
  private final RefCount refCount;

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.strideY = strideY;
    this.strideU = strideU;
    this.strideV = strideV;
    this.refCount = new RefCount(releaseCallback);
  }

  public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY,
      ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    // Heap ByteBuffers are accepted here, whereas WebRTC's wrap also rejects buffers that are not
    // direct.
    if (dataY == null || dataU == null || dataV == null) {
      throw new IllegalArgumentException("Data buffers cannot be null.");
    }
    int chromaHeight = (height + 1) / 2;
    if (dataY.capacity() < strideY * (height - 1) + width
        || dataU.capacity() < strideU * (chromaHeight - 1) + (width + 1) / 2
        || dataV.capacity() < strideV * (chromaHeight - 1) + (width + 1) / 2) {
      throw new IllegalArgumentException("Plane buffers are too small for the frame size.");
    }
    return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU,
        dataV.slice(), strideV, releaseCallback);
  }

  /** A new buffer with tightly packed planes. */
  public static JavaI420Buffer allocate(int width, int height) {
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    // Each plane gets its own direct buffer and no release callback, whereas WebRTC allocates one
    // native buffer for all three planes and frees it when the last reference is released.
    ByteBuffer y = ByteBuffer.allocateDirect(width * height);
    ByteBuffer u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
    ByteBuffer v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
    return new JavaI420Buffer(width, height, y, width, u, chromaWidth, v, chromaWidth, null);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY.slice(); }
  @Override public ByteBuffer getDataU() { return dataU.slice(); }
  @Override public ByteBuffer getDataV() { return dataV.slice(); }
  @Override public int getStrideY() { return strideY; }
  @Override public int getStrideU() { return strideU; }
  @Override public int getStrideV() { return strideV; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override public void retain() { refCount.retain(); }
  @Override public void release() { refCount.release(); }

  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
  }

  /** Nearest-neighbour crop and scale of any I420 buffer into a new JavaI420Buffer. */
  static VideoFrame.Buffer cropAndScaleI420(VideoFrame.I420Buffer buffer, int cropX, int cropY,
      int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    // Only an unchanged frame is shared without copying. WebRTC also returns a cropped view
    // without copying whenever no scaling is asked, and scales with libyuv filtering rather than
    // nearest neighbour.
    if (cropX == 0 && cropY == 0 && cropWidth == buffer.getWidth()
        && cropHeight == buffer.getHeight() && scaleWidth == cropWidth
        && scaleHeight == cropHeight) {
      buffer.retain();
      return buffer;
    }
    JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
    copyPlane(buffer.getDataY(), buffer.getStrideY(), cropX, cropY, cropWidth, cropHeight,
        out.dataY, out.strideY, scaleWidth, scaleHeight);
    int cw = (scaleWidth + 1) / 2;
    int ch = (scaleHeight + 1) / 2;
    copyPlane(buffer.getDataU(), buffer.getStrideU(), cropX / 2, cropY / 2, (cropWidth + 1) / 2,
        (cropHeight + 1) / 2, out.dataU, out.strideU, cw, ch);
    copyPlane(buffer.getDataV(), buffer.getStrideV(), cropX / 2, cropY / 2, (cropWidth + 1) / 2,
        (cropHeight + 1) / 2, out.dataV, out.strideV, cw, ch);
    return out;
  }

  private static void copyPlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
      ByteBuffer dst, int dstStride, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
      int sy = y0 + (int) ((long) y * h / dh);
      for (int x = 0; x < dw; x++) {
        int sx = x0 + (int) ((long) x * w / dw);
        dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
      }
    }
  }
}
