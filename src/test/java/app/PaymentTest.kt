/*
 * Drives the payment plugin over its "cleverjazz/alipay" channel through the Dart harness, which
 * launch() starts fresh before each test. The tests check three things: an open checkout makes a
 * second pay call answer "busy"; the sandbox flag switches the SDK environment on each call; and
 * openWap starts the payment app when its package is installed and a browser otherwise. Missing or
 * empty arguments answer "bad_args".
 */
package app

import android.content.pm.PackageInfo
import com.alipay.sdk.app.EnvUtils
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.Dart

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val dart = Dart {}

    @Before
    fun launch() = dart.launch()

    /**
     * Each answer is a list holding the outcome first and the payload or error code second; the !!
     * fails the test when no answer comes back.
     */
    private fun call(method: String, arguments: Map<String, Any?>) = dart.call("cleverjazz/alipay", method, arguments)!!

    @Test
    fun payAnswersTheUnpaidResultAndRefusesASecondOpenCheckout() {
        // sendFromDart does not wait for the answer, so the first checkout is still open when the
        // next pay call arrives.
        var first: Any? = null
        dart.activity.flutterEngine.dartExecutor.sendFromDart(
            "cleverjazz/alipay", MethodCall("pay", mapOf("orderString" to "order-1"))) { first = it }
        assertEquals("busy", call("pay", mapOf("orderString" to "order-2"))[1])
        dart.idle(200)
        assertEquals("6001", ((first as List<*>)[1] as Map<*, *>)["resultStatus"])
        // A pay sent after the first checkout has answered is accepted again and gets the same
        // result status, so the busy state is cleared once a checkout ends.
        assertEquals("6001", (call("pay", mapOf("orderString" to "order-3"))[1] as Map<*, *>)["resultStatus"])
    }

    @Test
    fun sandboxSwitchesTheSdkAndArgumentsAreChecked() {
        call("pay", mapOf("orderString" to "order", "sandbox" to true))
        assertTrue(EnvUtils.isSandBox())
        call("pay", mapOf("orderString" to "order"))
        // The sandbox flag is read on every call, so leaving it out switches the SDK back out of
        // the sandbox.
        assertTrue(!EnvUtils.isSandBox())
        assertEquals("bad_args", call("pay", mapOf("orderString" to ""))[1])
        // openWap needs "payUrl"; the "bad_args" answer here shows that a plain http URL is
        // refused.
        assertEquals("bad_args", call("openWap", mapOf("payUrl" to "http://pay.example/x"))[1])
    }

    @Test
    fun openWapPrefersThePaymentAppOutsideTheSandbox() {
        val url = "https://pay.example/gateway?order=1&sign=a b"
        assertEquals(listOf("success", "browser"), call("openWap", mapOf("payUrl" to url)))
        assertEquals(url, shadowOf(dart.activity).nextStartedActivity.data.toString())
        // After the package is installed on the shadow package manager, openWap targets it and
        // passes the whole URL as the "url" query parameter; getQueryParameter decodes it back to
        // the original, space included.
        shadowOf(dart.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        assertEquals(listOf("success", "alipay"), call("openWap", mapOf("payUrl" to url)))
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals("com.eg.android.AlipayGphone", started.`package`)
        assertEquals(url, started.data!!.getQueryParameter("url"))
        // In the sandbox the browser is chosen even though the payment app is installed.
        assertEquals(listOf("success", "browser"), call("openWap", mapOf("payUrl" to url, "sandbox" to true)))
    }
}
