/*
 * Holds static helpers for newer platform calls: typed extra lookups from an Intent and a Bundle,
 * a back-callback cast and registration, and HourCycle ordinals.
 */
package androidx.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.icu.text.DateFormat;
import android.net.Uri;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class c_2 {
    /**
     * Cast only; an object that is not an OnBackInvokedCallback throws ClassCastException here.
     */
    public static OnBackInvokedCallback h(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    public static Object m(Intent intent) {
        return intent.getParcelableExtra("androidx.browser.customtabs.extra.CONTEXT_IMAGE_DATA_URI", Uri.class);
    }

    public static Object n(Bundle bundle) {
        return bundle.getParcelable("androidx.browser.customtabs.customcontentaction.PENDING_INTENT", PendingIntent.class);
    }

    public static void r(OnBackInvokedDispatcher onBackInvokedDispatcher, androidx.appcompat.app.c_2 callback) {
        // Registers at the fixed priority 1000000 rather than one chosen by the caller.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    /**
     * Returns the enum position, so each value follows HourCycle's declaration order rather than
     * being a clock number.
     */
    public static int a() {
        return DateFormat.HourCycle.HOUR_CYCLE_11.ordinal();
    }

    public static int u() {
        return DateFormat.HourCycle.HOUR_CYCLE_12.ordinal();
    }

    public static int y() {
        return DateFormat.HourCycle.HOUR_CYCLE_23.ordinal();
    }

    public static int B() {
        return DateFormat.HourCycle.HOUR_CYCLE_24.ordinal();
    }
}
