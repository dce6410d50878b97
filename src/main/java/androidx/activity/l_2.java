/*
 * Packs one object, one int, a second object and a type code into a Runnable so the work can be
 * posted and run later; run picks the target from the type code and hands it the stored values.
 * Types 0 to 5 cast the fields and forward them to static helpers or a receiver, while any other
 * type sets a page on a PDF view and answers a method-channel call.
 */
package androidx.activity;

import android.content.IntentSender;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.profileinstaller.DeviceProfileWriter;

import callbacks.Payload;
import callbacks.Receiver;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CopyOnWriteArraySet;

import pdf.PdfView;

import pdfview.PdfViewHolder;

// Shared runnable for several posted callbacks, selected by a.
public final class l_2 implements Runnable {
    public final Object d;
    public final Object b;
    public final int a;
    public final int c;

    /**
     * Both constructors fill the same fields; they differ only in whether the int comes before or
     * after the second object.
     */
    public l_2(Object obj, int i, Object obj2, int type) {
        this.a = type;
        this.b = obj;
        this.c = i;
        this.d = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The casts are unchecked, so fields that do not match the chosen type throw
        // ClassCastException when run executes.
        switch (this.a) {
            case 0:
                ComponentActivity$activityResultRegistry$1.d((ComponentActivity$activityResultRegistry$1) this.b, this.c, (ActivityResultContract.SynchronousResult) this.d);
                break;
            case 1:
                ComponentActivity$activityResultRegistry$1.c((ComponentActivity$activityResultRegistry$1) this.b, this.c, (IntentSender.SendIntentException) this.d);
                break;
            case 2:
                ListenerSet.a((CopyOnWriteArraySet) this.b, this.c, (ListenerSet.Event) this.d);
                break;
            case 3:
                DrmSessionEventListener.EventDispatcher.c((DrmSessionEventListener.EventDispatcher) this.b, (DrmSessionEventListener) this.d, this.c);
                break;
            case 4:
                DeviceProfileWriter.a((DeviceProfileWriter) this.b, this.c, this.d);
                break;
            case 5:
                ((Receiver) this.b).receive(this.c, (Payload) this.d);
                break;
            default:
                PdfViewHolder pdfViewHolder = (PdfViewHolder) this.b;
                MethodChannel.Result result = (MethodChannel.Result) this.d;
                int page = this.c;
                // A disposed holder or an absent view answers false without touching the view, so
                // each path sends exactly one reply.
                if (!pdfViewHolder.disposed) {
                    PdfView pdfView = pdfViewHolder.pdfView;
                    if (pdfView != null) {
                        try {
                            pdfView.showPage(page);
                            pdfViewHolder.pdfView.refresh();
                            pdfViewHolder.pdfView.invalidate();
                            result.success(Boolean.TRUE);
                            break;
                        } catch (Exception e) {
                            Log.w("FlutterPDFView", "setPage failed", e);
                            result.success(Boolean.FALSE);
                            break;
                        }
                    } else {
                        result.success(Boolean.FALSE);
                        break;
                    }
                } else {
                    result.success(Boolean.FALSE);
                    break;
                }
        }
    }

    public l_2(Object obj, Object obj2, int i, int type) {
        this.a = type;
        this.b = obj;
        this.d = obj2;
        this.c = i;
    }
}
