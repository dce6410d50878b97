package app.audio2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.belmedex.jazzlib.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Exposes Alipay checkout to Dart.
 *
 * - `pay` hands the `orderString` to a checkout on a worker thread. While one checkout is
 *   open, a second `pay` fails fast with `busy`.
 * - `openWap` opens an `https://` pay URL in the Alipay app through its
 *   `alipays://platformapi/startapp` scheme and falls back to a browser intent when the app
 *   is missing or can't be started. Sandbox URLs always go to the browser. The result is
 *   `"alipay"`, `"browser"`, or null when neither could be opened.
 */
class PaymentHandler(val activity: MainActivity) : MethodChannel.MethodCallHandler {
    val mainHandler = Handler(Looper.getMainLooper())
    var busy = false

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pay" -> {
                val orderString = (call.argument<Any?>("orderString") as? String)
                    ?.takeIf { it.isNotEmpty() }
                    ?: return result.error(
                        "bad_args",
                        "pay needs an orderString.",
                        null,
                    )
                // Checked only after the order string passes, so a rejected call never leaves busy
                // set.
                if (busy) {
                    return result.error("busy", "A checkout is already open.", null)
                }
                val sandbox = call.argument<Any?>("sandbox") == true
                // Set before the worker starts, so a second pay that arrives before the thread
                // runs is still refused.
                busy = true
                Thread(
                    CheckoutTask(sandbox, this, orderString, result),
                ).start()
            }

            "openWap" -> {
                val payUrl = (call.argument<Any?>("payUrl") as? String)
                    ?.takeIf { it.startsWith("https://") }
                    ?: return result.error(
                        "bad_args",
                        "openWap needs an https payUrl.",
                        null,
                    )
                // Sandbox checkouts skip the Alipay app and go straight to the browser
                val sandbox = call.argument<Any?>("sandbox") == true
                var opened: String? = null
                if (!sandbox) {
                    try {
                        // Throws NameNotFoundException when the app is not installed, which skips
                        // to the browser path.
                        activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                        // The pay URL is percent-encoded so its own query string stays inside the
                        // url parameter and doesn't merge with the scheme's query. setPackage
                        // limits delivery to that one app.
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "alipays://platformapi/startapp" +
                                    "?appId=20000067&url=${Uri.encode(payUrl)}",
                            ),
                        ).setPackage("com.eg.android.AlipayGphone")
                        try {
                            activity.startActivity(intent)
                            opened = "alipay"
                        } catch (e: ActivityNotFoundException) {
                        } catch (e: SecurityException) {
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                    }
                }
                // Reached for sandbox checkouts, a missing app, or an app start that threw.
                if (opened == null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                    try {
                        activity.startActivity(intent)
                        opened = "browser"
                    } catch (e: ActivityNotFoundException) {
                    } catch (e: SecurityException) {
                    }
                }
                // Null is sent as a success result, not an error, so Dart has to check for it.
                result.success(opened)
            }

            else -> result.notImplemented()
        }
    }
}
