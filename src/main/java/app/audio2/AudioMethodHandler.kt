/*
 * Handles the Flutter method-channel calls "decode" and "exportAudio" by checking their arguments
 * and handing the work to a background thread. Each call reads "path" and "maxSeconds" the same
 * way, builds a DecodeTask or ExportTask, and wraps it in a ResultTask together with the channel
 * reply and an error code for that call. All tasks share one single-thread executor, so they run
 * one at a time in the order they were submitted. Argument errors and a rejected submission are
 * answered at once on the calling thread.
 */
package app.audio2

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.tasks.ResultTask
import com.belmedex.jazzlib.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AudioMethodHandler(activity: MainActivity) : MethodChannel.MethodCallHandler {

  /**
   * Application context rather than the activity, so tasks that outlive the activity do not hold
   * it.
   */
  val context: Context = activity.applicationContext
  /**
   * One worker thread, so a decode and an export never run at the same time.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor()
  val mainHandler = Handler(Looper.getMainLooper())

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // A non-String or an empty string becomes null, so both count as a missing path.
    val path = (call.argument<Any>("path") as? String)?.takeIf { it.isNotEmpty() }
    // Any numeric type is accepted, for example Int 30 becomes 30.0; a missing or non-numeric
    // value becomes 0.0.
    val maxSeconds = (call.argument<Any>("maxSeconds") as? Number)?.toDouble() ?: 0.0
    when (call.method) {
      "decode" -> {
        // Shadows the nullable path with a non-null one, or replies and returns at once.
        val path = path ?: return result.error("bad_args", "decode needs a path.", null)
        val action = DecodeTask(plugin = this, path = path, maxSeconds = maxSeconds)
        try {
          // execute throws if the executor no longer takes work; the catch below turns that into a
          // reply, so the call is always answered.
          executor.execute(ResultTask(action, this, result, "decode_failed"))
        } catch (_: Exception) {
          result.error("decode_failed", "The decoder has stopped.", null)
        }
      }
      "exportAudio" -> {
        val path = path ?: return result.error("bad_args", "exportAudio needs a path.", null)
        // An empty outPath is rejected just like an empty path.
        val outPath = (call.argument<Any>("outPath") as? String)?.takeIf { it.isNotEmpty() }
            ?: return result.error("bad_args", "exportAudio needs an outPath.", null)
        val action = ExportTask(plugin = this, inputPath = path, outputPath = outPath, maxSeconds = maxSeconds)
        try {
          executor.execute(ResultTask(action, this, result, "export_failed"))
        } catch (_: Exception) {
          result.error("export_failed", "The decoder has stopped.", null)
        }
      }
      else -> result.notImplemented()
    }
  }

}
