/*
 * Observes a lifecycle and hands each event, with the stored dispatcher and activity, to a static
 * ComponentActivity helper; the helper takes the dispatcher before the activity.
 */
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class f implements LifecycleEventObserver {
    public final ComponentActivity b;
    public final OnBackPressedDispatcher a;

    public f(ComponentActivity componentActivity, OnBackPressedDispatcher onBackPressedDispatcher) {
        this.b = componentActivity;
        this.a = onBackPressedDispatcher;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        ComponentActivity.f(this.a, this.b, lifecycleOwner, event);
    }
}
