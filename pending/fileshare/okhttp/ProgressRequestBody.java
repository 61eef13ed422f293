package fileshare.okhttp;

import java.io.OutputStream;

import ns.q_2;

import pn.r_2;

import yr.b0_2;
import yr.w_2;

/**
 * A RequestBody wrapper that attaches a ProgressListener to track
 * and report progress during the upload process.
 *
 * @property delegate The original request body to report writing progress on
 */
public final class ProgressRequestBody extends b0_2 {

    public final b0_2 delegate;
    public final ProgressListener listener;

    public ProgressRequestBody(b0_2 delegate, ProgressListener listener) {
        super();
        r_2.f(delegate, "delegate");
        this.delegate = delegate;
        this.listener = listener;
    }

    // Override the contentLength method to reflect the original
    // request body's length
    @Override
    public long a() {
        // A negative length here makes the counting stream report (-1, -1) instead of real totals.
        return delegate.a();
    }

    // Override the contentType method to reflect the original
    // request body's content type
    @Override
    public w_2 b() {
        w_2 contentType = delegate.b();
        r_2.c(contentType);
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
    public void f(ns.g_2 sink) {
        r_2.f(sink, "sink");
        // The length is read again here and becomes the counter's total. Each write then reports
        // bytes written so far against it.
        OutputStream output = new CountingOutputStream(sink.I0(), listener, delegate.a());
        // Wraps the counting stream back into the sink type the delegate writes to.
        ns.g_2 countingSink = q_2.c(q_2.g(output));
        delegate.f(countingSink);
        // Without this flush, the end of the body could stay in the wrapper's buffer. Its progress
        // callbacks would then never fire.
        countingSink.flush();
    }
}
