/*
 * Callback handed to an OkHttp call. OkHttp reports the outcome to onFailure or onResponse, and
 * the continuation stored with the writer is resumed with a failure or a byte count. onResponse
 * reads the body chunk by chunk straight into the buffer of a sink over the output stream and
 * calls the optional progress listener after each chunk. It closes the output stream and the
 * response whether or not the copy succeeds.
 */
package app.fileshare2;

import kotlin.Result;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;

import kotlinx.coroutines.CancellableContinuation;

import java.io.IOException;
import java.io.OutputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;
import okio.Buffer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Streams a response body into the output stream, reporting progress, and resumes
 * the continuation with the number of bytes written.
 */
public final class ResponseWriter implements Callback {
    public final CancellableContinuation<Long> continuation;
    public final OutputStream output;
    /**
     * Largest number of bytes requested per read. With 8192, each loop pass reads at most 8 KiB
     * and makes one progress call.
     */
    public final long bufferSize;
    /**
     * May be null. It is called with the bytes read so far and the content length, which OkHttp
     * reports as -1 when unknown.
     */
    public final Function2<Long, Long, Unit> progressListener;

    public ResponseWriter(CancellableContinuation<? super Long> continuation, OutputStream output, long bufferSize, Function2<? super Long, ? super Long, Unit> progressListener) {
        this.continuation = (CancellableContinuation<Long>) continuation;
        this.output = output;
        this.bufferSize = bufferSize;
        this.progressListener = (Function2<Long, Long, Unit>) progressListener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(e, "e");
        // A cancelled continuation is not resumed.
        if (this.continuation.isCancelled()) {
            return;
        }
        CancellableContinuation<Long> cancellableContinuation = this.continuation;
        Result.Companion companion = Result.Companion;
        cancellableContinuation.resumeWith(ResultKt.createFailure(e));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(response, "response");
        CancellableContinuation<Long> cancellableContinuation = this.continuation;
        OutputStream outputStream = this.output;
        long size = this.bufferSize;
        Function2<Long, Long, Unit> function2 = this.progressListener;
        Response response2 = response;
        Throwable th = null;
        try {
            try {
                try {
                    if (!response2.isSuccessful()) {
                        // A non-2xx status is thrown here and then delivered as a failure by the
                        // IOException catch below.
                        throw new IOException("Http request not successful");
                    }
                    ResponseBody body = response2.body();
                    Intrinsics.checkNotNull(body);
                    long contentLength = body.contentLength();
                    Source source = body.source();
                    Throwable sourceError = null;
                    long readBytes = 0;
                    try {
                        // Reading straight into the sink's own buffer avoids an extra copy between
                        // source and sink.
                        BufferedSink buffer = Okio.buffer(Okio.sink(outputStream));
                        Throwable sinkError = null;
                        try {
                            BufferedSink bufferedSink = buffer;
                            Buffer buff = bufferedSink.buffer();
                            while (true) {
                                long read = source.read(buff, size);
                                // -1 marks the end of the body.
                                if (read < 0) {
                                    break;
                                }
                                // Writes completed segments to the stream and keeps a partial
                                // segment buffered until the sink is closed.
                                bufferedSink.emitCompleteSegments();
                                readBytes += read;
                                if (function2 != null) {
                                    // For example, with a content length of 20000 and reads that
                                    // each fill 8192 bytes, the listener sees (8192, 20000),
                                    // (16384, 20000) and (20000, 20000).
                                    function2.invoke(Long.valueOf(readBytes), Long.valueOf(contentLength));
                                }
                            }
                        } catch (Throwable th2) {
                            sinkError = th2;
                            throw th2;
                        } finally {
                            // Closing the buffered sink flushes the remaining bytes and closes the
                            // underlying stream.
                            CloseableKt.closeFinally(buffer, sinkError);
                        }
                    } catch (Throwable th3) {
                        sourceError = th3;
                        throw th3;
                    } finally {
                        CloseableKt.closeFinally(source, sourceError);
                    }
                    // Resumed only once the sink has been flushed and closed, so the caller finds
                    // the whole body written; an error while closing resumes with that failure
                    // instead. The caller receives the total number of bytes written.
                    cancellableContinuation.resumeWith(Long.valueOf(readBytes));
                } catch (IOException e) {
                    // An IOException from the status check, reading, writing or closing becomes a
                    // failure unless the continuation is cancelled; other throwables propagate to
                    // OkHttp.
                    if (!cancellableContinuation.isCancelled()) {
                        Result.Companion companion = Result.Companion;
                        cancellableContinuation.resumeWith(ResultKt.createFailure(e));
                    }
                }
            } finally {
                // The output stream is closed even after a failure.
                outputStream.close();
            }
        } catch (Throwable th4) {
            th = th4;
            throw th4;
        } finally {
            // The response is closed last, with any close error added as suppressed to an error
            // already thrown.
            CloseableKt.closeFinally(response2, th);
        }
    }
}
