/*
 * Feeds an AudioDecoder's extractor samples into its codec and turns each decoded PCM buffer
 * (16-bit or float, any channel count) into left and right floats. It resamples both to 48 kHz and
 * queues them for read. read calls decodeMore until enough frames are queued or the codec reports
 * end of stream. At that point the resamplers' flushed tails are appended, and later reads return
 * fewer frames and finally 0. The first buffer with data fixes the resamplers' input rate.
 */
package app.media

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import app.audio2.Resampler
import java.nio.ByteOrder

/** Reads a decoder's audio in order as interleaved 48 kHz stereo floats; silence follows its end. */
class AudioSampleReader(val decoder: AudioDecoder) {
    private val info = MediaCodec.BufferInfo()
    private var inputDone = false
    private var outputDone = false
    private var resamplers: List<Resampler>? = null
    /** Decoded 48 kHz frames not yet read: left and right. */
    private var left = FloatArray(0)
    private var right = FloatArray(0)
    private var pending = 0

    /** Fills [out] with up to [frames] frames and returns how many it holds, [frames] unless the source ran out. */
    fun read(out: FloatArray, frames: Int): Int {
        // Each decodeMore pass queues at most one input buffer and takes at most one output
        // buffer, waiting up to 10 ms for each, so a pass may add nothing.
        while (pending < frames && !outputDone) decodeMore()
        val count = minOf(frames, pending)
        for (frame in 0 until count) {
            out[frame * 2] = left[frame]
            out[frame * 2 + 1] = right[frame]
        }
        // Unread frames move to the front: with pending 1500 and frames 1024, the last 476 move to
        // index 0.
        System.arraycopy(left, count, left, 0, pending - count)
        System.arraycopy(right, count, right, 0, pending - count)
        pending -= count
        return count
    }

    private fun decodeMore() {
        val codec = decoder.codec
        if (!inputDone) {
            val index = codec.dequeueInputBuffer(10_000)
            if (index >= 0) {
                val size = decoder.extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                // A negative size means the extractor has no more samples, and an empty buffer
                // flagged end of stream lets the codec drain.
                if (size < 0) {
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputDone = true
                } else {
                    codec.queueInputBuffer(index, 0, size, decoder.extractor.sampleTime, 0)
                    decoder.extractor.advance()
                }
            }
        }
        val index = codec.dequeueOutputBuffer(info, 10_000)
        // Negative indices, such as a timeout or a format change, carry no data.
        if (index < 0) return
        val buffer = codec.getOutputBuffer(index)!!
        if (info.size > 0) {
            buffer.position(info.offset)
            buffer.limit(info.offset + info.size)
            buffer.order(ByteOrder.nativeOrder())
            append(codec.outputFormat, buffer)
        }
        codec.releaseOutputBuffer(index, false)
        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputDone = true
            resamplers?.let { append(it[0].flush(), it[1].flush()) }
        }
    }

    private fun append(format: MediaFormat, buffer: java.nio.ByteBuffer) {
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val float = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
            format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
        // Each frame has 4 or 2 bytes per channel, so 4096 bytes of 16-bit stereo give 1024
        // frames.
        val frames = info.size / ((if (float) 4 else 2) * channels)
        val l = FloatArray(frames)
        val r = FloatArray(frames)
        for (frame in 0 until frames) {
            for (channel in 0 until channels) {
                val sample = if (float) buffer.float else buffer.short / 32768f
                // A mono source plays on both sides; channels past the second are dropped.
                if (channel == 0) { l[frame] = sample; r[frame] = sample } else if (channel == 1) r[frame] = sample
            }
        }
        // The resamplers are built once, from the first rate seen, and later buffers reuse them.
        val list = resamplers ?: List(2) { Resampler(rate, OUTPUT_RATE) }.also { resamplers = it }
        append(list[0].process(l, frames), list[1].process(r, frames))
    }

    private fun append(newLeft: FloatArray, newRight: FloatArray) {
        val count = minOf(newLeft.size, newRight.size)
        // The buffers grow to at least double their size, and right always takes left's new
        // length.
        if (left.size < pending + count) {
            left = left.copyOf(maxOf(pending + count, left.size * 2))
            right = right.copyOf(left.size)
        }
        System.arraycopy(newLeft, 0, left, pending, count)
        System.arraycopy(newRight, 0, right, pending, count)
        pending += count
    }

    companion object {
        const val OUTPUT_RATE = 48000
    }
}
