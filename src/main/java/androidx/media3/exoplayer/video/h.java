/*
 * Supplier with no state that calls the reflective video frame processor factory method on each
 * get.
 */
package androidx.media3.exoplayer.video;

import functions.ObjectSupplier;

public final class h implements ObjectSupplier {
    @Override
    public final Object get() {
        return PlaybackVideoGraphWrapper.ReflectiveDefaultVideoFrameProcessorFactory.a();
    }
}
