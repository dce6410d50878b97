/*
 * Runs on a worker thread as a Runnable: it reads the video's duration, picks a frame time from
 * the requested seconds, downscales the frame so its longer side is at most maxSize, and writes it
 * as a JPEG at quality 80. Every outcome ends in a single plugin.reply carrying whether the file
 * was written.
 */
package app.camera

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import util.RangeClamp
import java.io.File
import java.io.FileOutputStream

/** Decode a real frame, downscale to cap, encode JPEG to the given path. */
internal class ThumbnailTask(
    private val plugin: ThumbnailPlugin,
    private val result: MethodChannel.Result,
    private val videoPath: String,
    private val outputPath: String,
    private val timeSeconds: Double,
    private val maxSize: Int,
    private val clampPosition: Boolean,
) : Runnable {

    override fun run() {
        val retriever = MediaMetadataRetriever()
        var ok = false
        try {
            retriever.setDataSource(videoPath)
            val durationMs =
                retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            // A missing or unparsable duration counts as 0, so the frame is taken at 0 ms.
            val positionMs = if (durationMs > 0) {
                if (clampPosition) {
                    // Bounds run from 0 to 50 ms before the end, floored at 0 for clips shorter
                    // than 50 ms.
                    RangeClamp.clamp(
                        (timeSeconds * 1000).toLong(),
                        0,
                        maxOf(0, durationMs - 50),
                    )
                } else {
                    // Unclamped requests are capped at mid-clip: 10 s into an 8000 ms clip gives
                    // min(10000, 4000) = 4000 ms.
                    minOf((timeSeconds * 1000).toLong(), durationMs / 2)
                }
            } else 0L
            // Takes microseconds. The nearest sync frame can sit away from positionMs.
            var frame = retriever.getFrameAtTime(
                positionMs * 1000,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            )
            if (frame != null) {
                // A 1920x1080 frame with maxSize 320 gives a scale of 1/6 and a 320x180 result.
                // Smaller frames keep their size because scale is capped at 1.
                val scale = minOf(1f, maxSize.toFloat() / maxOf(frame.width, frame.height))
                if (scale < 1f) {
                    val nw = maxOf(1, (frame.width * scale).toInt())
                    val nh = maxOf(1, (frame.height * scale).toInt())
                    frame = Bitmap.createScaledBitmap(frame, nw, nh, true)
                }
                val out = File(outputPath)
                out.parentFile?.mkdirs()
                val written = FileOutputStream(out).use { fos ->
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                }
                ok = written
            }
        } catch (e: Exception) {
            Log.w("take_video", "no still: ${e.message}")
        } finally {
            // Errors from release are swallowed, so the reply below always runs.
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
        // ok is false when no frame came back, the still could not be written or any step threw.
        plugin.reply(result, ok)
    }
}
