/*
 * Defers five ComponentActivity computations behind one Function0; the chosen static helper runs
 * only when invoke is called, and again on each call.
 */
package androidx.activity;

import kotlin.jvm.functions.Function0;

// Shared supplier for several ComponentActivity lambdas, selected by a.
public final class g implements Function0 {
    public final int a;
    public final ComponentActivity b;

    public g(ComponentActivity componentActivity, int type) {
        this.a = type;
        this.b = componentActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.a) {
            case 0:
                return ComponentActivity.l(this.b);
            case 1:
                return ComponentActivity.g(this.b);
            case 2:
                return ComponentActivity.i(this.b);
            case 3:
                return ComponentActivity.d(this.b);
            // Any type outside 0 to 3, including negative values, falls through to this helper.
            default:
                return ComponentActivity.c(this.b);
        }
    }
}
