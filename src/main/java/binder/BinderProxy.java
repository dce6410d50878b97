/*
 * Returns whatever IBinder is in the public field, null until one is assigned.
 */
package binder;

import android.os.IBinder;

public final class BinderProxy implements BinderInterface {
    public IBinder binder;

    @Override // binder.BinderInterface
    public final IBinder asBinder() {
        return this.binder;
    }
}
