package fileshare.okhttp;

import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

/**
 * A RequestBody wrapper that attaches a ProgressListener to track
 * and report progress during the upload process.
 *
 * @property delegate The original request body to report writing progress on
 */
public final class ProgressRequestBody extends RequestBody {

    public final RequestBody delegate;
    public final ProgressListener listener;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        super();
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.delegate = delegate;
        this.listener = listener;
    }

    // Override the contentLength method to reflect the original
    // request body's length
    @Override
    public long contentLength() throws IOException {
        // A negative length here makes the counting stream report (-1, -1) instead of real totals.
        return delegate.contentLength();
    }

    // Override the contentType method to reflect the original
    // request body's content type
    @Override
    public MediaType contentType() {
        MediaType contentType = delegate.contentType();
        Intrinsics.checkNotNull(contentType);
        return contentType;
    }

    /**
     * Override the writeTo method to write the request body to the
     * provided BufferedSink, while counting the bytes written and
     * notifying the ProgressListener.
     *
     * @param sink the BufferedSink to write the request body to
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Intrinsics.checkNotNullParameter(sink, "sink");
        // The length is read again here and becomes the counter's total. Each write then reports
        // bytes written so far against it.
        OutputStream output = new CountingOutputStream(sink.outputStream(), listener, delegate.contentLength());
        // Wraps the counting stream back into the sink type the delegate writes to.
        BufferedSink countingSink = Okio.buffer(Okio.sink(output));
        delegate.writeTo(countingSink);
        // Without this flush, the end of the body could stay in the wrapper's buffer. Its progress
        // callbacks would then never fire.
        countingSink.flush();
    }
}
