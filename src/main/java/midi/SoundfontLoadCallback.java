/*
 * Reports the result of loading a soundfont to a Flutter method call from inside a coroutine.
 * invoke builds a fresh copy through create carrying the band id and result, then runs the body at
 * once; the body rethrows a failed resumption value, replies once and returns Unit without
 * suspending.
 */
package midi;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class SoundfontLoadCallback extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final int bandId;
    public final MethodChannel.Result result;

    public SoundfontLoadCallback(int bandId, MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.bandId = bandId;
        this.result = result;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new SoundfontLoadCallback(bandId, result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((SoundfontLoadCallback) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        Object coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Only -1 is treated as failure; any other value, including other negatives, is returned
        // as the id, so a bandId of 3 replies success(3).
        int i = this.bandId;
        // -1 signals that loading the soundfont failed
        if (i == -1) {
            MethodChannel.Result result = this.result;
            // An INVALID_ARGUMENT error is sent for this load failure, with no details object
            // attached.
            result.error("INVALID_ARGUMENT", "Something went wrong. Check the path of the template soundfont", null);
        } else {
            this.result.success(Boxing.boxInt(i));
        }
        return Unit.INSTANCE;
    }
}
