// Stand-in for CameraX video capture (a camera device, not served here). A recording sends its
// Start event on the given executor, and when stopped writes the take to its file through
// android.media.MediaMuxer, a video track of small 30 fps frames as long as the take ran, then
// sends its Finalize event.
package androidx.camera.video

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.core.util.Consumer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class Quality private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val SD = Quality(720, 480)
        @JvmField val HD = Quality(1280, 720)
        @JvmField val FHD = Quality(1920, 1080)
    }
}

class FallbackStrategy private constructor(val quality: Quality) {
    companion object {
        @JvmStatic
        fun lowerQualityOrHigherThan(quality: Quality) = FallbackStrategy(quality)
    }
}

class QualitySelector private constructor(val quality: Quality) {
    companion object {
        @JvmStatic
        fun from(quality: Quality, fallback: FallbackStrategy) = QualitySelector(quality)
    }
}

abstract class OutputOptions

class FileOutputOptions private constructor(val file: File) : OutputOptions() {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

interface VideoOutput

class Recorder private constructor(val quality: Quality) : VideoOutput {
    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(this, options)

    class Builder {
        private var quality = Quality.FHD

        fun setQualitySelector(selector: QualitySelector) = apply { quality = selector.quality }

        // The bit rate is ignored here, unlike in CameraX.
        fun setTargetVideoEncodingBitRate(bitRate: Int) = this

        fun build() = Recorder(quality)
    }
}

sealed class VideoRecordEvent(val outputOptions: OutputOptions) {
    class Start(options: OutputOptions) : VideoRecordEvent(options)

    class Finalize(options: OutputOptions, val error: Int, val cause: Throwable?) : VideoRecordEvent(options) {
        fun hasError() = error != ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
            const val ERROR_UNKNOWN = 1
        }
    }
}

class PendingRecording(private val recorder: Recorder, private val options: FileOutputOptions) {
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val recording = Recording(recorder, options, executor, listener)
        executor.execute { listener.accept(VideoRecordEvent.Start(options)) }
        return recording
    }
}

class Recording internal constructor(
    private val recorder: Recorder,
    private val options: FileOutputOptions,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) {
    private val startNanos = System.nanoTime()
    private var stopped = false

    /**
     * Here the file is written on the calling thread before Finalize is queued; in CameraX, stop
     * returns at once and finalizing happens in the background.
     */
    fun stop() {
        if (stopped) return
        stopped = true
        val frames = maxOf(1L, (System.nanoTime() - startNanos) * FRAME_RATE / 1_000_000_000L)
        val cause = try {
            writeTake(frames)
            null
        } catch (e: Exception) {
            options.file.delete()
            e
        }
        val error = if (cause == null) VideoRecordEvent.Finalize.ERROR_NONE else VideoRecordEvent.Finalize.ERROR_UNKNOWN
        executor.execute { listener.accept(VideoRecordEvent.Finalize(options, error, cause)) }
    }

    private fun writeTake(frames: Long) {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, recorder.quality.width, recorder.quality.height)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE.toInt())
        val muxer = MediaMuxer(options.file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val track = muxer.addTrack(format)
            muxer.start()
            val info = MediaCodec.BufferInfo()
            for (frame in 0 until frames) {
                // Each sample is just the frame number's digits, not an encoded camera frame.
                val sample = ByteBuffer.wrap(frame.toString().toByteArray())
                val flags = if (frame % FRAME_RATE == 0L) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                info.set(0, sample.remaining(), frame * 1_000_000L / FRAME_RATE, flags)
                muxer.writeSampleData(track, sample, info)
            }
            muxer.stop()
        } finally {
            muxer.release()
        }
    }

    companion object {
        const val FRAME_RATE = 30L
    }
}
