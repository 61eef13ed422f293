package fileshare.okhttp;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An interceptor for tracking upload progress.
 * Wraps the request body in a ProgressRequestBody if a ProgressListener
 * is attached to the request.
 */
public final class ProgressInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Only requests tagged with a ProgressListener and carrying a body get wrapped. Any other
        // request is passed on unchanged.
        ProgressListener listener = request.tag(ProgressListener.class);
        if (listener != null && request.body() != null) {
            Request.Builder builder = request.newBuilder();
            RequestBody body = request.body();
            Intrinsics.checkNotNull(body);
            request = builder
                    .post(new ProgressRequestBody(body, listener))
                    .build();
        }
        return chain.proceed(request);
    }
}
