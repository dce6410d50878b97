/*
 * Tests a captured preload status against the status passed to apply, for use wherever a predicate
 * over statuses is expected. Kinds 0 to 2 go to PreCacheHelperListener comparisons and kinds 3
 * upward go to PreloadMediaSourceControl ones, with every value above 5 reaching f.
 */
package androidx.media3.exoplayer.source.preload;

import functions.ObjectPredicate;

public final class h implements ObjectPredicate {
    public final int a;
    public final DefaultPreloadManager.PreloadStatus b;

    public h(DefaultPreloadManager.PreloadStatus status, int kind) {
        a = kind;
        b = status;
    }

    @Override
    public final boolean apply(Object other) {
        switch (a) {
            case 0:
                return DefaultPreloadManager.PreCacheHelperListener.c(b, (DefaultPreloadManager.PreloadStatus) other);
            case 1:
                return DefaultPreloadManager.PreCacheHelperListener.b(b, (DefaultPreloadManager.PreloadStatus) other);
            case 2:
                return DefaultPreloadManager.PreCacheHelperListener.a(b, (DefaultPreloadManager.PreloadStatus) other);
            case 3:
                return DefaultPreloadManager.PreloadMediaSourceControl.c(b, (DefaultPreloadManager.PreloadStatus) other);
            case 4:
                return DefaultPreloadManager.PreloadMediaSourceControl.d(b, (DefaultPreloadManager.PreloadStatus) other);
            case 5:
                return DefaultPreloadManager.PreloadMediaSourceControl.b(b, (DefaultPreloadManager.PreloadStatus) other);
            default:
                return DefaultPreloadManager.PreloadMediaSourceControl.f(b, (DefaultPreloadManager.PreloadStatus) other);
        }
    }
}
