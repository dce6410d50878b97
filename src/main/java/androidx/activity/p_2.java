/*
 * Forwards each scroll change to a static helper with the stored ProducerScope; the callback
 * itself carries no view, so the tracked view is kept here.
 */
package androidx.activity;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlinx.coroutines.channels.ProducerScope;

public final class p_2 implements ViewTreeObserver.OnScrollChangedListener {
    public final ProducerScope a;
    public final View b;

    public p_2(ProducerScope scope, View view) {
        this.a = scope;
        this.b = view;
    }

    @Override // android.view.ViewTreeObserver.OnScrollChangedListener
    public final void onScrollChanged() {
        PipHintTrackerKt$trackPipAnimationHintView$flow$1.d(this.a, this.b);
    }
}
