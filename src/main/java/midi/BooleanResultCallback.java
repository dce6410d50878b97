/*
 * Sends a captured boolean back to a Flutter method call from inside a coroutine; unlike the play
 * and prepare callbacks it has no error branch, so false is delivered as a normal success value.
 */
package midi;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class BooleanResultCallback extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final boolean isPlaying;
    public final MethodChannel.Result result;

    public BooleanResultCallback(MethodChannel.Result result, Continuation continuation, boolean isPlaying) {
        super(2, continuation);
        this.result = result;
        this.isPlaying = isPlaying;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        // Builds a new instance with the same result and flag; the first argument is not used.
        return new BooleanResultCallback(result, continuation, isPlaying);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((BooleanResultCallback) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The boolean is boxed to Boolean for the reply.
        this.result.success(isPlaying);
        return Unit.INSTANCE;
    }
}
