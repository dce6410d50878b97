/*
 * Pulls one frame from a video, shrinks it to fit maxSize and saves it as a JPEG at outputPath. It
 * then answers the Flutter result with true or false through plugin.replyOnMainThread.
 */
package app.media

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File

class ThumbnailWriter(
    private val plugin: TakeVideoPlugin,
    private val result: MethodChannel.Result,
    private val videoPath: String,
    private val outputPath: String,
    private val seconds: Double,
    private val maxSize: Int,
) : Runnable {
    override fun run() {
        val retriever = MediaMetadataRetriever()
        // Any exception becomes false with a warning. The retriever is released in every case, and
        // an error from release is ignored.
        val ok =
            try {
                saveFrame(retriever)
            } catch (e: Exception) {
                Log.w("take_video", "no still: ${e.message}")
                false
            } finally {
                try {
                    retriever.release()
                } catch (ignored: Exception) {
                }
            }

        plugin.replyOnMainThread(result, ok)
    }

    private fun saveFrame(retriever: MediaMetadataRetriever): Boolean {
        retriever.setDataSource(videoPath)
        val duration =
            retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        // The time is capped at half the duration: 3.0 s on a 4000 ms clip gives min(3000, 2000)
        // ms, which is 2,000,000 µs. An unknown or zero duration uses time 0.
        val frameTimeUs =
            if (duration > 0) {
                minOf((seconds * 1000).toLong(), duration / 2) * 1000
            } else {
                0L
            }

        // CLOSEST_SYNC returns the nearest sync frame, which may differ from the requested time;
        // when no frame is found the answer is false.
        val frame =
            retriever.getFrameAtTime(
                frameTimeUs,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: return false

        // Frames only shrink: a 1920x1080 frame with maxSize 480 gets scale 0.25 and becomes
        // 480x270. Each side stays at least 1 pixel.
        val scale =
            minOf(1f, maxSize.toFloat() / maxOf(frame.width, frame.height))
        val scaled =
            if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    frame,
                    (frame.width * scale).toInt().coerceAtLeast(1),
                    (frame.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                frame
            }

        // Parent directories are created first. The still is JPEG at quality 80, and a failed
        // compress answers false.
        val written = File(outputPath).apply {
            parentFile?.mkdirs()
        }.outputStream()
            .use { out -> scaled.compress(Bitmap.CompressFormat.JPEG, 80, out) }

        return written
    }
}
