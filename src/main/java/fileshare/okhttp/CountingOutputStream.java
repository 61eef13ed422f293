package fileshare.okhttp;

import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

/**
 * An OutputStream wrapper that counts the number of bytes written and notifies
 * the ProgressListener.
 *
 * This is used to track upload progress by wrapping the OutputStream to
 * which the request body is written.
 *
 * @property bytesWritten number of bytes written
 */
public final class CountingOutputStream extends OutputStream {

    public final OutputStream delegate;
    public final ProgressListener listener;
    public final long length;
    /**
     * Stays 0 when length is negative, because counting only happens for a known total.
     */
    public long bytesWritten;

    /**
     * Constructor creates a CountingOutputStream with the given delegate
     * OutputStream and ProgressListener implementation.
     *
     * @param stream the OutputStream to be decorated and counted
     * @param listener the ProgressListener implementation to notify
     * @param length the total number of bytes, negative if unknown
     */
    public CountingOutputStream(OutputStream stream, ProgressListener listener, long length) {
        super();
        Intrinsics.checkNotNullParameter(stream, "stream");
        this.delegate = stream;
        // May be null. Bytes are then counted, but nobody is notified.
        this.listener = listener;
        this.length = length;
    }

    @Override
    public void close() throws IOException {
        // Closing reports no progress; only writes trigger callbacks.
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void write(int b) throws IOException {
        // The delegate writes first, so an IOException skips both the count and the callback.
        delegate.write(b);
        // With an unknown total, nothing is counted and each write reports (-1, -1).
        if (length < 0) {
            if (listener != null) {
                listener.onProgress(-1, -1);
            }
            return;
        }
        bytesWritten++;
        if (listener != null) {
            listener.onProgress(bytesWritten, length);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(b, "b");
        delegate.write(b, off, len);
        if (length < 0) {
            if (listener != null) {
                listener.onProgress(-1, -1);
            }
            return;
        }
        // Adds len, capped at the array size. For example, len 100 on a 64-byte array adds 64.
        bytesWritten += len < b.length ? len : b.length;
        if (listener != null) {
            listener.onProgress(bytesWritten, length);
        }
    }
}
