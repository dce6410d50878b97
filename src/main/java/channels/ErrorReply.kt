package channels

import io.flutter.plugin.common.MethodChannel

/**
 * Answers [result] with an error: kind 0 carries the sheet importer's text as read_failed, kind 1
 * a stem decoder's Throwable as decode_failed, with its message or else its class name.
 */
class ErrorReply(val kind: Int, val result: MethodChannel.Result, val detail: Any) : Runnable {
    override fun run() {
        if (kind == 0) {
            result.error("read_failed", detail as String, null)
        } else {
            val error = detail as Throwable
            result.error("decode_failed", error.message ?: error.javaClass.simpleName, null)
        }
    }
}
