/*
 * Turns a one-argument listener call into one of two cleanup actions chosen by kind: kind 0
 * removes a pending task from the handler held by the target, and any other kind releases the
 * target sync handle with null.
 */
package callbacks;

import app.sync.SyncHandle;
import app.sync.SyncToken;

import common.Unit;

import dispatch.PendingTask;

import functions.CameraListener;

public final class CallbackInvoker implements CameraListener {
    public final int kind;
    public final Object target;
    public final Object handler;

    public CallbackInvoker(int kind, Object target, Object handler) {
        this.kind = kind;
        this.target = target;
        this.handler = handler;
    }

    @Override // functions.CameraListener
    public final Object invoke(Object obj) {
        int i = this.kind;
        // The cast runs before the switch, so an argument that is not a Throwable throws
        // ClassCastException even though neither branch reads it; both branches return
        // Unit.INSTANCE.
        Throwable error = (Throwable) obj;
        switch (i) {
            case 0:
                ((CommonUtils) this.target).handler.removeCallbacks((PendingTask) this.handler);
                break;
            default:
                ((SyncToken) this.handler).getClass();
                ((SyncHandle) this.target).release(null);
                break;
        }
        return Unit.INSTANCE;
    }
}
