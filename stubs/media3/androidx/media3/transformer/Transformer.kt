// Stand-in for the Media3 Transformer (a renderer, not served here). It writes the export through
// android.media on a thread of its own: the first item's video samples at the item's Presentation
// size, asking each BitmapOverlay for its bitmap at every frame's time, then frames at the item's
// frame rate for each image item. Progress counts the frames written; the listener is called on
// the thread the Transformer was built on. A cancelled export stops writing before cancel returns
// and calls no listener.
package androidx.media3.transformer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import java.io.File
import java.nio.ByteBuffer

class Effects(val audioProcessors: List<AudioProcessor>, val videoEffects: List<Effect>)

class EditedMediaItem private constructor(
    val mediaItem: MediaItem,
    val removeAudio: Boolean,
    val effects: Effects,
    val frameRate: Int,
) {
    class Builder(private val mediaItem: MediaItem) {
        private var removeAudio = false
        private var effects = Effects(emptyList(), emptyList())
        private var frameRate = 30

        /**
         * Audio is never written here, set or not; Media3 keeps the audio unless it is removed.
         */
        fun setRemoveAudio(removeAudio: Boolean) = apply { this.removeAudio = removeAudio }

        fun setEffects(effects: Effects) = apply { this.effects = effects }

        fun setFrameRate(frameRate: Int) = apply { this.frameRate = frameRate }

        fun build() = EditedMediaItem(mediaItem, removeAudio, effects, frameRate)
    }
}

class EditedMediaItemSequence private constructor(val editedMediaItems: List<EditedMediaItem>) {
    class Builder(private val items: List<EditedMediaItem>) {
        fun build() = EditedMediaItemSequence(ArrayList(items))
    }
}

class Composition private constructor(val sequences: List<EditedMediaItemSequence>) {
    class Builder(vararg sequences: EditedMediaItemSequence) {
        private val list = sequences.toList()

        fun build() = Composition(list)
    }
}

class ProgressHolder {
    @JvmField var progress = 0
}

class ExportResult

/**
 * Media3's ExportException also carries an error code, which this one lacks.
 */
class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class Transformer private constructor(private val looper: Looper, private val listeners: List<Listener>) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}

        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private val looper = Looper.myLooper() ?: Looper.getMainLooper()
        private val listeners = ArrayList<Listener>()

        /**
         * The MIME type is ignored; the output track is always labelled H.264.
         */
        fun setVideoMimeType(mimeType: String) = this

        fun addListener(listener: Listener) = apply { listeners.add(listener) }

        fun build() = Transformer(looper, listeners)
    }

    @Volatile private var state = PROGRESS_STATE_NOT_STARTED
    @Volatile private var progress = 0
    @Volatile private var cancelled = false
    private var worker: Thread? = null

    /**
     * Media3 throws if an export is already running; this stub starts another worker and replaces
     * the field.
     */
    fun start(composition: Composition, path: String) {
        state = PROGRESS_STATE_WAITING_FOR_AVAILABILITY
        worker = Thread({ export(composition, path) }, "transformer").apply { start() }
    }

    fun getProgress(holder: ProgressHolder): Int {
        if (state == PROGRESS_STATE_AVAILABLE) holder.progress = progress
        return state
    }

    /** Stops the export; once it returns, nothing more is written. */
    fun cancel() {
        cancelled = true
        state = PROGRESS_STATE_NOT_STARTED
        worker?.join()
    }

    private fun export(composition: Composition, path: String) {
        val handler = Handler(looper)
        val error = try {
            write(composition.sequences.first().editedMediaItems, path)
            null
        } catch (e: Exception) {
            ExportException(e.message ?: e.javaClass.simpleName, e)
        }
        if (cancelled) return
        state = PROGRESS_STATE_NOT_STARTED
        handler.post {
            if (cancelled) return@post
            for (listener in listeners) {
                // ExportResult is always empty here, unlike Media3's, which carries the export's
                // durations, sizes and codecs.
                if (error == null) listener.onCompleted(composition, ExportResult())
                else listener.onError(composition, ExportResult(), error)
            }
        }
    }

    private fun write(items: List<EditedMediaItem>, path: String) {
        val video = items.first()
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(File(video.mediaItem.uri.path!!).path)
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw IllegalStateException("No video track in ${video.mediaItem.uri}")
            extractor.selectTrack(track)
            val source = extractor.getTrackFormat(track)
            val size = video.effects.videoEffects.filterIsInstance<Presentation>().firstOrNull()
            // Samples are copied unchanged under this H.264 format and size, while Media3
            // re-encodes frames to match.
            val format = MediaFormat.createVideoFormat(
                MimeTypes.VIDEO_H264,
                size?.width ?: source.getInteger(MediaFormat.KEY_WIDTH),
                size?.height ?: source.getInteger(MediaFormat.KEY_HEIGHT),
            )
            val out = muxer.addTrack(format)
            muxer.start()
            val images = items.drop(1).filter { it.mediaItem.imageDurationMs > 0 }
            val total = maxOf(1L, frameCount(source) + images.sumOf { it.mediaItem.imageDurationMs * it.frameRate / 1000 })
            val overlays = video.effects.videoEffects.filterIsInstance<OverlayEffect>()
                .flatMap { it.overlays }.filterIsInstance<BitmapOverlay>()
            val buffer = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            var written = 0L
            var last = -1L
            var frameUs = 1_000_000L / 30
            while (!cancelled) {
                val bytes = extractor.readSampleData(buffer, 0)
                if (bytes < 0) break
                val time = extractor.sampleTime
                for (overlay in overlays) overlay.getBitmap(time)
                val key = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                info.set(0, bytes, time, key)
                muxer.writeSampleData(out, buffer, info)
                if (last >= 0 && time > last) frameUs = time - last
                last = time
                progress(++written, total)
                extractor.advance()
            }
            // Image items follow the video's last frame.
            var end = if (last >= 0) last + frameUs else 0L
            for (image in images) {
                val frames = image.mediaItem.imageDurationMs * image.frameRate / 1000
                for (frame in 0 until frames) {
                    if (cancelled) break
                    // Each image frame is a one-byte sample, not an encoded picture as Media3
                    // writes.
                    val sample = ByteBuffer.wrap(byteArrayOf(1))
                    info.set(0, 1, end + frame * 1_000_000L / image.frameRate, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                    muxer.writeSampleData(out, sample, info)
                    progress(++written, total)
                }
                end += image.mediaItem.imageDurationMs * 1000
            }
            if (!cancelled) muxer.stop()
        } finally {
            muxer.release()
            extractor.release()
        }
    }

    private fun frameCount(format: MediaFormat): Long {
        if (!format.containsKey(MediaFormat.KEY_DURATION)) return 0
        val rate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
        return format.getLong(MediaFormat.KEY_DURATION) * rate / 1_000_000
    }

    private fun progress(written: Long, total: Long) {
        progress = (written * 100 / total).toInt().coerceAtMost(100)
        state = PROGRESS_STATE_AVAILABLE
    }

    /**
     * Media3 also has PROGRESS_STATE_UNAVAILABLE, which this stub never reports.
     */
    companion object {
        const val PROGRESS_STATE_NOT_STARTED = 0
        const val PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1
        const val PROGRESS_STATE_AVAILABLE = 2
    }
}
