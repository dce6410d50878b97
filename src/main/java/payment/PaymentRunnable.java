/*
 * Runs one task chosen by taskKind, casting its three untyped arguments to whatever that case
 * needs. Case 0 downloads a zip into a freshly emptied directory and signals the callback. Case 1
 * starts an activity and, on failure, stores "scheme_failed" in the launcher and wakes one thread
 * waiting on secondArg's monitor. Cases 2 to 6 forward to billing and pay helpers, and the default
 * shows a security warning dialog. The two constructors take the same values in different orders,
 * so the caller must match the order to the constructor it uses.
 */
package payment;

import app.audio.EventLogger;

import app.billing.BillingClientImpl;
import app.billing.BillingConstants;
import app.billing.BillingLogger;
import app.billing.ErrorCodes;

import app.logging.LogContext;

import app.payment.SchemeLauncher;

import download.DownloadCallback;

import files.FileUtils;

import model.ConsumeRequest;
import model.DownloadSource;

import reporting.ErrorReporter;

import text.StringHelper;

import ui.ConfirmClickListener;
import ui.DialogKeyListener;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.alipay.sdk.app.H5PayActivity;
import com.alipay.sdk.app.PayTask;
import com.google.android.gms.internal.play_billing.v0_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PaymentRunnable implements Runnable {
    public final int taskKind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * The arguments arrive as third, first, second, unlike the other constructor, which stores
     * them in the order given.
     */
    public PaymentRunnable(Object third, Object first, Object second, int i) {
        this.taskKind = i;
        this.thirdArg = third;
        this.firstArg = first;
        this.secondArg = second;
    }

    public PaymentRunnable(BillingLogger logger, Object second, Object third, int i) {
        this.taskKind = i;
        this.firstArg = logger;
        this.secondArg = second;
        this.thirdArg = third;
    }

    @Override
    public final void run() {
        switch (this.taskKind) {
            case 0: {
                String directory = ((UpdateState) this.thirdArg).directory;
                File file = new File(directory);
                // Any earlier directory is deleted and recreated so older contents never mix with
                // the new download; mkdir creates only the last path level, so the parent must
                // already exist.
                if (file.exists()) {
                    FileUtils.deleteDirectory(directory);
                }
                file.mkdir();
                String url = ((DownloadSource) this.firstArg).url;
                // The zip path is the directory plus "/downloading.zip", for example "/data/u"
                // gives "/data/u/downloading.zip".
                String zipPath = StringHelper.concat(new StringBuilder(), ((UpdateState) this.thirdArg).directory, "/downloading.zip");
                DownloadCallback callback = (DownloadCallback) this.secondArg;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.connect();
                    // Any status but 200 throws, which lands in the catch below and clears the
                    // downloading flag.
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("Server returned HTTP " + connection.getResponseCode());
                    }
                    connection.getContentLength();
                    File zipFile = new File(zipPath);
                    // A leftover zip from an earlier attempt is removed before writing.
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    try (InputStream inputStream = connection.getInputStream();
                         FileOutputStream stream = new FileOutputStream(zipFile)) {
                        // Copies in 4096-byte chunks until read returns -1; the callback fires
                        // only after the whole body is written.
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            stream.write(buffer, 0, read);
                        }
                        callback.onDownloaded();
                    }
                } catch (Throwable e) {
                    // Any failure, from the connection, the copy or the callback, is passed to
                    // v0_2.d and clears the downloading flag on the callback's state.
                    v0_2.d(e);
                    ((UpdateState) callback.state).downloading = false;
                } finally {
                    // Disconnect runs on both success and failure.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            }
            case 1:
                try {
                    SchemeLauncher launcher = (SchemeLauncher) this.thirdArg;
                    // Prefers the launcher's activity and falls back to the business context's
                    // context after logging "ErrActNull2"; if both are null, nothing starts and
                    // nothing is reported.
                    if (launcher.activity != null) {
                        launcher.activity.startActivity((Intent) this.firstArg);
                    } else {
                        EventLogger.logEvent(launcher.bizContext, "biz", "ErrActNull2", "");
                        if (((SchemeLauncher) this.thirdArg).bizContext.context != null) {
                            ((SchemeLauncher) this.thirdArg).bizContext.context.startActivity((Intent) this.firstArg);
                        }
                    }
                    break;
                } catch (Throwable e) {
                    // On failure the error is logged and reported before the waiting thread is
                    // released with the failure result.
                    EventLogger.logError(((SchemeLauncher) this.thirdArg).bizContext, "biz", "ErrActEx2", e);
                    SchemeLauncher launcher = (SchemeLauncher) this.thirdArg;
                    ErrorReporter.report(launcher.bizContext, launcher.activity, "startActivityEx");
                    // notify requires holding secondArg's monitor; without it notify would throw
                    // IllegalMonitorStateException.
                    synchronized (this.secondArg) {
                        try {
                            ((SchemeLauncher) this.thirdArg).result = "scheme_failed";
                            this.secondArg.notify();
                        } catch (Throwable e2) {
                            EventLogger.logError(((SchemeLauncher) this.thirdArg).bizContext, "biz", "BSAResultEx", e2);
                        }
                        break;
                    }
                }
            // Sends BillingConstants.errorResult both to the logger and to the listener together
            // with the consume request's token.
            case 2:
                ((BillingLogger) this.firstArg).logResult(24, 4, BillingConstants.errorResult);
                ((io.flutter.plugins.inapppurchase.f) this.secondArg).f(BillingConstants.errorResult, ((ConsumeRequest) this.thirdArg).token);
                break;
            case 3:
                // Cases 3 to 5 pass firstArg as the billing client and secondArg and thirdArg as
                // the request and listener.
                BillingClientImpl.executeQuery((BillingClientImpl) this.firstArg, (ErrorCodes) this.secondArg, (io.flutter.plugins.inapppurchase.e_2) this.thirdArg);
                break;
            case 4:
                BillingClientImpl.executeConsume((BillingClientImpl) this.firstArg, (ConsumeRequest) this.secondArg, (io.flutter.plugins.inapppurchase.f) this.thirdArg);
                break;
            case 5:
                BillingClientImpl.completeConsume((BillingClientImpl) this.firstArg, (ConsumeRequest) this.secondArg, (io.flutter.plugins.inapppurchase.f) this.thirdArg);
                break;
            case 6:
                // Here thirdArg is the PayTask and firstArg the log context, matching the first
                // constructor's order.
                PayTask.a((PayTask) this.thirdArg, (LogContext) this.firstArg, (String) this.secondArg);
                break;
            default:
                // Builds a security warning dialog on the H5PayActivity with one button wired to a
                // ConfirmClickListener that holds this runnable.
                final ConfirmClickListener listener = new ConfirmClickListener(this);
                AlertDialog.Builder builder = new AlertDialog.Builder((H5PayActivity) this.firstArg);
                // the positive button has no text, so none is added
                TextUtils.isEmpty(null);
                // The literal is never empty, so the button is always added.
                if (!TextUtils.isEmpty("确定")) {
                    builder.setNegativeButton("确定", listener);
                }
                builder.setTitle("安全警告");
                builder.setMessage("安全连接证书校验无效，将无法保证访问数据的安全性，请安装支付宝后重试。");
                AlertDialog dialog = builder.create();
                // Touching outside the dialog does not dismiss it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogKeyListener());
                try {
                    // A failure to show the dialog is caught and logged through v0_2.c, so this
                    // case never throws out of run.
                    dialog.show();
                    break;
                } catch (Throwable e) {
                    v0_2.c("mspl", "showDialog ");
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    stringWriter.toString();
                    break;
                }
        }
    }
}
