/*
 * Casts each received WebView callback value to String, then discards it.
 */
package app.network.check;

import android.webkit.ValueCallback;

public final class StringValueCallback implements ValueCallback {
    @Override
    public final void onReceiveValue(Object o) {
        String str = (String) o;
    }
}
