/*
 * Turns an OkHttp asynchronous call into a suspending function that yields the response body as
 * text. awaitBody wraps the caller's continuation in a cancellable one and enqueues the call with
 * a callback that resumes it with the body string or an IOException. It also registers a handler
 * that cancels the HTTP call when the coroutine is cancelled. It then returns either a ready
 * result or the suspension marker, as suspending functions do.
 */
package app.fileshare2;

import kotlin.Result;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.io.CloseableKt;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CallAwaiter {

    /**
     * Enqueues the call and suspends until the response body has been read as a string.
     * The call is cancelled when the coroutine is cancelled.
     */
    public static final Object awaitBody(Call call, Continuation<? super String> continuation) {
        // Intercepting the continuation makes the resume run on the coroutine's dispatcher rather
        // than on the OkHttp callback thread.
        CancellableContinuationImpl<String> cancellableContinuationImpl = new CancellableContinuationImpl<>(IntrinsicsKt.intercepted(continuation), 1);
        CancellableContinuation<String> cancellableContinuationImpl2 = cancellableContinuationImpl;
        // Cancellability has to be set up before the continuation is handed to the callback, so
        // that cancellation of the waiting job is seen.
        cancellableContinuationImpl.initCancellability();

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call2, IOException e) {
                Intrinsics.checkNotNullParameter(call2, "call");
                Intrinsics.checkNotNullParameter(e, "e");

                // After cancellation the handler below has already cancelled the call, which
                // reports here as a failure; resuming a cancelled continuation is skipped.
                if (cancellableContinuationImpl2.isCancelled()) {
                    return;
                }

                Continuation<String> continuation2 = cancellableContinuationImpl2;
                Result.Companion companion = Result.Companion;
                // Resuming with a failure makes the suspended caller throw this IOException.
                continuation2.resumeWith(ResultKt.createFailure(e));
            }

            @Override
            public void onResponse(Call call2, Response response) throws IOException {
                Intrinsics.checkNotNullParameter(call2, "call");
                Intrinsics.checkNotNullParameter(response, "response");

                Continuation<String> continuation2 = cancellableContinuationImpl2;
                Response response2 = response;
                Throwable th = null;
                try {
                    // Only 2xx status codes pass; the body is then read fully into memory by
                    // string().
                    if (response2.isSuccessful()) {
                        ResponseBody body = response2.body();
                        Intrinsics.checkNotNull(body);
                        // The plain string passed as the result value marks a successful resume.
                        continuation2.resumeWith(body.string());
                        return;
                    }
                    // Any non-2xx status becomes an IOException that carries no status code.
                    IOException iOException = new IOException("Http request not successful");
                    Result.Companion companion = Result.Companion;
                    continuation2.resumeWith(ResultKt.createFailure(iOException));
                    Unit unit = Unit.INSTANCE;
                    return;
                } catch (Throwable th2) {
                    th = th2;
                    throw th2;
                } finally {
                    // The response is closed on every path; an error from closing is added as
                    // suppressed to any error already thrown.
                    CloseableKt.closeFinally(response2, th);
                }
            }
        });

        // Receives the cancellation cause and cancels the HTTP call; an exception from cancel is
        // caught and dropped, so the handler never throws.
        class CancellationHandler extends Lambda<Unit> implements Function1<Throwable, Unit> {
            CancellationHandler() {
                super(1);
            }

            @Override
            public final Unit invoke(Throwable th) {
                Call call2 = call;
                try {
                    Result.Companion companion = Result.Companion;
                    call2.cancel();
                } catch (Throwable th2) {
                    Result.Companion companion2 = Result.Companion;
                    ResultKt.createFailure(th2);
                }
                return Unit.INSTANCE;
            }
        }

        cancellableContinuationImpl.invokeOnCancellation(new CancellationHandler());
        // If the callback has already resumed, this is the body; otherwise it is the suspension
        // marker and the result arrives later through the continuation.
        Object result = cancellableContinuationImpl.getResult();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return result;
    }
}
