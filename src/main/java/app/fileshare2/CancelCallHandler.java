/*
 * Cancellation callback that a coroutine continuation can run to cancel an OkHttp call. It does
 * the same work as the local handler in awaitBody, but as a reusable class that holds the call in
 * a field.
 */
package app.fileshare2;

import kotlin.Result;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import okhttp3.Call;

/**
 * Cancels the call when invoked.
 */
public final class CancelCallHandler extends Lambda<Unit> implements Function1<Throwable, Unit> {
    public final Call call;

    @Override
    public final Unit invoke(Throwable th) {
        Call call = this.call;
        try {
            Result.Companion companion = Result.Companion;
            // Any exception from cancel is caught and dropped, so invoking the handler never
            // throws.
            call.cancel();
        } catch (Throwable th2) {
            Result.Companion companion2 = Result.Companion;
            ResultKt.createFailure(th2);
        }
        return Unit.INSTANCE;
    }

    public CancelCallHandler(Call call) {
        super(1);
        this.call = call;
    }
}
