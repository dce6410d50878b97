/*
 * Answers the media channel's calls on the calling thread: the memory and free-storage queries
 * reply at once, `decodeStereo` hands its path and result to a one-thread executor, and the
 * playback calls drive a single shared StemMixer. `open` has to come before `play`, because `play`
 * fails its "Nothing open." check on an empty mixer. `pause` stores the position it read, so later
 * `position` calls report where playback stopped. Any throwable from a branch becomes a
 * `play_failed` error.
 */
package app.audio2

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import com.belmedex.jazzlib.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import kotlin.math.roundToLong
import app.tasks.TaskDispatcher

/**
 * The media channel: the stem files' playback and decoding, and the device's
 * memory and free storage.
 */
class MediaChannelHandler(activity: MainActivity) : MethodChannel.MethodCallHandler {
    val appContext = activity.applicationContext
    /**
     * Runs the decode tasks one at a time, in the order they were submitted.
     */
    val executor = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())
    val mixer = StemMixer()

    /**
     * The whole `when` is wrapped, so a failing `openFiles` or the check in `play` turns into an
     * error reply instead of escaping the channel.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = try {
        when (call.method) {
            "totalMemory" -> {
                val info = ActivityManager.MemoryInfo()
                (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
                result.success(info.totalMem)
            }
            "freeBytes" -> {
                // A missing argument, a non-string or an empty string all count as no path.
                val path = (call.argument<Any>("path") as? String).let { if (it.isNullOrEmpty()) null else it }
                if (path == null) result.error("bad_args", "freeBytes needs a path.", null)
                else result.success(StatFs(path).availableBytes)
            }
            "decodeStereo" -> {
                val path = (call.argument<Any>("path") as? String).let { if (it.isNullOrEmpty()) null else it }
                if (path == null) result.error("bad_args", "decodeStereo needs a path.", null)
                else executor.execute(TaskDispatcher(this, path, result, 16))
            }
            "open" -> {
                // A missing or non-list argument gives an empty list, and non-string entries are
                // dropped; with no files, `openFiles` just closes the mixer and answers 0 frames.
                val files = ((call.argument<Any>("paths") as? List<*>)?.mapNotNull { it as? String }).orEmpty()
                val frames = mixer.openFiles(files)
                result.success(hashMapOf("frames" to frames))
            }
            "play" -> {
                val seconds = (call.argument<Any>("seconds") as? Number)?.toDouble() ?: 0.0
                val speed = (call.argument<Any>("speed") as? Number)?.toDouble() ?: 1.0
                mixer.play(seconds, speed, gains(call.argument<Any>("gains")))
                result.success(null)
            }
            "setGains" -> {
                mixer.setGains(gains(call.argument<Any>("gains")))
                result.success(null)
            }
            "setVolume" -> {
                // The volume is clamped to 0..1, and a missing or non-number value resets it to 1;
                // for example, 1.7 becomes 1.0.
                mixer.volume = (call.argument<Any>("volume") as? Number)?.toFloat()?.coerceIn(0f, 1f) ?: 1f
                result.success(null)
            }
            "position" -> {
                val (seconds, playing) = mixer.getPosition()
                result.success(hashMapOf("seconds" to seconds, "playing" to playing))
            }
            "pause" -> {
                // This locks the same monitor as the mixer's synchronized methods, so no other
                // mixer call can run between reading the position and storing it.
                synchronized(mixer) {
                    val seconds = mixer.getPosition().first
                    mixer.stopTrack()
                    // `stopTrack` drops the track, so afterwards `getPosition` reports
                    // `positionFrames` and not playing; pausing at 2.5 s stores 110250 frames.
                    mixer.positionFrames = (seconds * StemMixer.STEM_RATE).roundToLong()
                }
                result.success(null)
            }
            "close" -> {
                mixer.close()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    } catch (e: Throwable) {
        // Falls back to the exception's class name when it has no message.
        result.error("play_failed", e.message ?: e.javaClass.simpleName, null)
    }

    /**
     * Non-numbers are dropped rather than kept in place, so later gains move to earlier stems:
     * [0.5, "x", 0.2] becomes [0.5, 0.2]. A non-list gives an empty array, which `setGains` fills
     * with 1 for every stem.
     */
    fun gains(value: Any?): DoubleArray =
        (value as? List<*>)
            ?.mapNotNull { (it as? Number)?.toDouble() }?.toDoubleArray() ?: DoubleArray(0)
}
