/*
 * Binder base for the interface, with its transaction code fixed at zero.
 */
package binder;

import android.os.Binder;

public abstract class BinderStub extends Binder implements BinderInterface {
    public static final int transactionCode = 0;
}
