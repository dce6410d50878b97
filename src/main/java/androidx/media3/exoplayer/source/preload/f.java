/*
 * Builds one DefaultPreloadManager.Builder component lazily from a captured dependency, and kind
 * selects which static Builder method get calls. The dependency's type must match the kind: a
 * LoadControl for 0, a RenderersFactory for 1 and a BandwidthMeter otherwise.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import functions.ObjectSupplier;

public final class f implements ObjectSupplier {
    public final int a;
    public final Object b;

    public f(Object dependency, int kind) {
        a = kind;
        b = dependency;
    }

    @Override
    public final Object get() {
        switch (a) {
            case 0:
                // A dependency of the wrong type for its kind throws ClassCastException here, at
                // get, not at construction.
                return DefaultPreloadManager.Builder.c((LoadControl) b);
            case 1:
                return DefaultPreloadManager.Builder.e((RenderersFactory) b);
            default:
                return DefaultPreloadManager.Builder.b((BandwidthMeter) b);
        }
    }
}
