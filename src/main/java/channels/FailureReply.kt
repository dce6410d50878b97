package channels

import app.audio2.AudioException
import io.flutter.plugin.common.MethodChannel

/** Answers [result] with an AudioException's own code and message. */
class FailureReply(val result: MethodChannel.Result, val error: AudioException, val kind: Int) : Runnable {
    override fun run() = result.error(error.errorCode, error.message, null)
}
