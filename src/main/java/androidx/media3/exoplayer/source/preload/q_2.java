package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;

import functions.ObjectPredicate;

/**
 * Runnable holding three untyped arguments whose meaning depends on kind.
 */
public final class q_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    public q_2(Object first, Object second, Object third, int kind) {
        a = kind;
        b = first;
        c = second;
        d = third;
    }

    @Override
    public final void run() {
        // Kind 0 forwards a period callback with its period and id, and kind 1 passes a manager,
        // item and source to e. Any other kind passes a manager, item and predicate to c. Wrong
        // types surface only here, as ClassCastException.
        switch (a) {
            case 0:
                PreloadMediaSource.PreloadMediaPeriodCallback.b((PreloadMediaSource.PreloadMediaPeriodCallback) b,
                        (MediaPeriod) c, (MediaSource.MediaPeriodId) d);
                return;
            case 1:
                BasePreloadManager.e((BasePreloadManager) b, (MediaItem) c, (MediaSource) d);
                return;
            default:
                BasePreloadManager.c((BasePreloadManager) b, (MediaItem) c, (ObjectPredicate) d);
                return;
        }
    }
}
