/*
 * Defers a ComponentDialog or OnBackPressedDispatcher helper behind one Function0; types 0 and 1
 * cast the target to ComponentDialog, and any other type casts it to OnBackPressedDispatcher.
 */
package androidx.activity;

import kotlin.jvm.functions.Function0;

public final class m_2 implements Function0 {
    public final Object b;
    public final int a;

    public m_2(Object obj, int type) {
        this.a = type;
        this.b = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.a) {
            case 0:
                return ComponentDialog.a((ComponentDialog) this.b);
            case 1:
                return ComponentDialog.c((ComponentDialog) this.b);
            default:
                return OnBackPressedDispatcher.a((OnBackPressedDispatcher) this.b);
        }
    }
}
