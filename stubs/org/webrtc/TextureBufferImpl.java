/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/** A frame held in a GL texture; toI420 goes through the YuvConverter. */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private final Type type;
  private final int id;
  private final Matrix transformMatrix;
  private final Handler toI420Handler;
  private final YuvConverter yuvConverter;
  private final RefCount refCount;

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
      Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.toI420Handler = toI420Handler;
    this.yuvConverter = yuvConverter;
    this.refCount = new RefCount(releaseCallback);
  }

  @Override public Type getType() { return type; }
  @Override public int getTextureId() { return id; }
  @Override public Matrix getTransformMatrix() { return new Matrix(transformMatrix); }
  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    return (yuvConverter != null ? yuvConverter : new YuvConverter()).convert(this);
  }

  @Override public void retain() { refCount.retain(); }
  @Override public void release() { refCount.release(); }

  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    retain();
    return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, transformMatrix,
        toI420Handler, yuvConverter, this::release);
  }
}
