/*
 * Tests a single preload status with no captured state, so one instance per kind can be shared.
 * Kind 0 uses g, kind 1 uses a, and any other value uses DefaultPreloadManager.k.
 */
package androidx.media3.exoplayer.source.preload;

import functions.ObjectPredicate;

public final class i implements ObjectPredicate {
    public final int a;

    public i(int kind) {
        a = kind;
    }

    @Override
    public final boolean apply(Object value) {
        int kind = this.a;
        DefaultPreloadManager.PreloadStatus status = (DefaultPreloadManager.PreloadStatus) value;
        switch (kind) {
            case 0:
                return DefaultPreloadManager.PreloadMediaSourceControl.g(status);
            case 1:
                return DefaultPreloadManager.PreloadMediaSourceControl.a(status);
            default:
                return DefaultPreloadManager.k(status);
        }
    }
}
