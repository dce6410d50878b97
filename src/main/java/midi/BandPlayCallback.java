/*
 * Carries a play outcome into a coroutine and answers a Flutter method call with it: invoke builds
 * a fresh copy through create and runs its body at once. The body never suspends; it rethrows any
 * failure passed in, then sends true on success or a BAND_PLAY_FAILED error, and returns Unit.
 */
package midi;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class BandPlayCallback extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final boolean played;
    public final MethodChannel.Result result;

    public BandPlayCallback(MethodChannel.Result result, Continuation continuation, boolean played) {
        super(2, continuation);
        this.played = played;
        this.result = result;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies the captured result and flag; the incoming value is ignored.
        return new BandPlayCallback(result, continuation, played);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((BandPlayCallback) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        if (this.played) {
            this.result.success(true);
        } else {
            this.result.error("BAND_PLAY_FAILED", "Could not play the band", null);
        }
        return Unit.INSTANCE;
    }
}
