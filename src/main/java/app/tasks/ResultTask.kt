package app.tasks

import app.audio2.AudioException
import app.audio2.AudioMethodHandler
import io.flutter.plugin.common.MethodChannel

/**
 * Runs [action] on the worker and posts its answer to the handler's main thread: the value, an
 * AudioException's own code and message, or [errorCode] with the message (or the class name) of
 * any other failure.
 */
class ResultTask(
    val action: () -> Any?,
    val handler: AudioMethodHandler,
    val result: MethodChannel.Result,
    val errorCode: String,
) : Runnable {
    override fun run() {
        val reply = try {
            val value = action()
            Runnable { result.success(value) }
        } catch (e: AudioException) {
            Runnable { result.error(e.errorCode, e.message, null) }
        } catch (e: Throwable) {
            val text = e.message ?: e.javaClass.simpleName
            Runnable { result.error(errorCode, text, null) }
        }
        handler.mainHandler.post(reply)
    }
}
