/*
 * Answers a Flutter method call with the outcome of preparing a band, from inside a coroutine.
 * invoke makes a fresh instance through create with the same result and flag, then runs its body
 * straight away; the body rethrows any failure it receives before replying once and returning Unit
 * without suspending.
 */
package midi;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class BandPrepareCallback extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * True answers success; false answers BAND_PREPARE_FAILED.
     */
    public final boolean prepared;
    public final MethodChannel.Result result;

    public BandPrepareCallback(MethodChannel.Result result, Continuation continuation, boolean prepared) {
        super(2, continuation);
        this.prepared = prepared;
        this.result = result;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        // The first argument is unused; only the captured result and flag carry over to the copy.
        return new BandPrepareCallback(result, continuation, prepared);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((BandPrepareCallback) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        // A failed resumption value throws here, so no reply is sent on that path.
        ResultKt.throwOnFailure(obj);
        if (this.prepared) {
            this.result.success(true);
        } else {
            this.result.error("BAND_PREPARE_FAILED", "Could not load the band's instruments", null);
        }
        return Unit.INSTANCE;
    }
}
