package channels

import io.flutter.plugin.common.MethodChannel

/** Answers [result] with [value] on the thread it is posted to. */
class SuccessReply(val result: MethodChannel.Result, val value: Any?, val kind: Int) : Runnable {
    override fun run() = result.success(value)
}
