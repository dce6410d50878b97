/*
 * Supplies a component built from a captured Context. The kind picks the static factory: 0 for the
 * media source factory supplier, 1 for Builder.a and any other value for Builder.d.
 */
package androidx.media3.exoplayer.source.preload;

import android.content.Context;

import functions.ObjectSupplier;

public final class g implements ObjectSupplier {
    public final int a;
    public final Context b;

    public g(Context context, int kind) {
        a = kind;
        b = context;
    }

    @Override
    public final Object get() {
        // The factory runs on each get call, not when this object is built.
        switch (a) {
            case 0:
                return DefaultPreloadManager.MediaSourceFactorySupplier.a(b);
            case 1:
                return DefaultPreloadManager.Builder.a(b);
            default:
                return DefaultPreloadManager.Builder.d(b);
        }
    }
}
