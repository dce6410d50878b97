/*
 * Gathers static one-line forwarders onto platform classes from android.net.http, android.window,
 * android.view and android.app, so callers reach those newer types only through these methods and
 * need no direct references of their own.
 */
package androidx.activity;

import android.app.ActivityOptions;
import android.net.http.UploadDataProvider;
import android.net.http.UploadDataSink;
import android.net.http.UrlRequest;
import android.view.DisplayShape;
import android.view.WindowInsets;
import android.window.BackEvent;

import java.util.concurrent.Executor;

// Outlined calls to newer platform APIs.
public abstract class a_2 {
    public static void x(UrlRequest.Builder builder, String userAgent) {
        builder.addHeader("User-Agent", userAgent);
    }

    /**
     * Arguments keep the constructor order: touch x, touch y, progress, then swipe edge.
     */
    public static BackEvent p(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    /**
     * Reports a finished read with false for the final-chunk flag, so the upload carries on after
     * this chunk.
     */
    public static void v(UploadDataSink uploadDataSink) {
        uploadDataSink.onReadSucceeded(false);
    }

    public static void t() {
    }

    public static void y(WindowInsets.Builder builder, DisplayShape displayShape) {
        builder.setDisplayShape(displayShape);
    }

    public static void C(UrlRequest.Builder builder, String method) {
        builder.setHttpMethod(method);
    }

    public static void u(ActivityOptions activityOptions, int mode) {
        activityOptions.setPendingIntentBackgroundActivityStartMode(mode);
    }

    /**
     * The provider's callbacks run on the given executor.
     */
    public static void w(UrlRequest.Builder builder, UploadDataProvider uploadDataProvider, Executor executor) {
        builder.setUploadDataProvider(uploadDataProvider, executor);
    }
}
