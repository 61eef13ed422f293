package app.fileshare2;

import cn.t_2;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import okhttp3.Call;

/**
 * Cancels the call when invoked.
 */
public final class CancelCallHandler extends Lambda implements Function1<Throwable, Unit> {
    public final Call call;

    /**
     * A throwable from cancel() is caught here, so this handler never throws back into coroutine
     * cancellation.
     */
    @Override
    public final Unit invoke(Throwable th) {
        Call call = this.call;
        try {
            t_2.a_2 companion = t_2.u;
            call.cancel();
            t_2.b(Unit.INSTANCE);
        } catch (Throwable th2) {
            t_2.a_2 companion2 = t_2.u;
            t_2.b(ResultKt.createFailure(th2));
        }
        return Unit.INSTANCE;
    }

    public CancelCallHandler(Call call) {
        super(1);
        this.call = call;
    }
}
