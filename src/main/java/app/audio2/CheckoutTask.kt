package app.audio2

import app.tasks.TaskDispatcher
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import io.flutter.plugin.common.MethodChannel

/**
 * The checkout worker: runs the Alipay SDK's checkout for the handler's activity, in the SDK's
 * sandbox when asked, and answers its result map on the main thread. A failure answers
 * pay_failed and clears busy as well.
 */
class CheckoutTask(
    val sandbox: Boolean,
    val handler: PaymentHandler,
    val orderString: String,
    val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        try {
            EnvUtils.setEnv(if (sandbox) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE)
            val resultMap = PayTask(handler.activity).payV2(orderString, true)
            handler.mainHandler.post(TaskDispatcher(handler, result, resultMap, 13))
        } catch (e: Throwable) {
            val message = e.message ?: e.javaClass.simpleName
            handler.mainHandler.post {
                handler.busy = false
                TaskDispatcher(result, "pay_failed", message, 14).run()
            }
        }
    }
}
