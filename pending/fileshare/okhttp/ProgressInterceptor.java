package fileshare.okhttp;

import pn.r_2;

import yr.a0_2;
import yr.b0_2;
import yr.c0_2;
import yr.v_2;

/**
 * An interceptor for tracking upload progress.
 * Wraps the request body in a ProgressRequestBody if a ProgressListener
 * is attached to the request.
 */
public final class ProgressInterceptor implements v_2 {

    @Override
    public c0_2 a(v_2.a_2 chain) {
        a0_2 request = chain.y();
        // Only requests tagged with a ProgressListener and carrying a body get wrapped. Any other
        // request is passed on unchanged.
        ProgressListener listener = request.j(ProgressListener.class);
        if (listener != null && request.a() != null) {
            a0_2.a_2 builder = request.i();
            b0_2 body = request.a();
            r_2.c(body);
            request = builder
                    .h(new ProgressRequestBody(body, listener))
                    .b();
        }
        return chain.a(request);
    }
}
