/*
 * Wraps one of two BasePreloadManager static calls, together with the manager, media source and
 * predicate it needs, as a Runnable so the call can be posted and run later. The kind chosen at
 * construction decides which call runs.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.source.MediaSource;

import functions.ObjectPredicate;

public final class a_2 implements Runnable {
    public final int a;
    public final BasePreloadManager b;
    public final MediaSource c;
    public final ObjectPredicate d;

    public a_2(BasePreloadManager manager, MediaSource mediaSource, ObjectPredicate predicate, int kind) {
        a = kind;
        b = manager;
        c = mediaSource;
        d = predicate;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                BasePreloadManager.a(b, c, d);
                return;
            // Kind 0 goes to a; every other kind value goes to h.
            default:
                BasePreloadManager.h(b, c, d);
                return;
        }
    }
}
