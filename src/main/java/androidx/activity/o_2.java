/*
 * Forwards every layout change, with the view and its new and old bounds, to a static helper along
 * with the stored ProducerScope.
 */
package androidx.activity;

import android.view.View;

import kotlinx.coroutines.channels.ProducerScope;

public final class o_2 implements View.OnLayoutChangeListener {
    public final ProducerScope a;

    public o_2(ProducerScope scope) {
        this.a = scope;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        PipHintTrackerKt$trackPipAnimationHintView$flow$1.a(this.a, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}
