/*
 * Converts a media file into a stereo 16-bit WAV in one streaming pass. MediaUtils.decodeSamples
 * drives the decoding. StemSetup receives the channel count and resampler holders, and
 * FrameProcessor is given the shared byte buffer, output stream and frame counter that writeFrames
 * also uses. A partial file is deleted on any failure, and the extractor is always released.
 */
package app.audio2

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.jvm.internal.Ref

/** Decodes files to the stereo stems that StemMixer plays. */
object StemDecoder {
    /**
     * Decodes the first audio track of [path] to a 44.1 kHz 16-bit stereo WAV in [outputDir] and
     * returns the file with its size in bytes.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun decode(context: Context, path: String, outputDir: File): Pair<File, Long> {
        val extractor = MediaUtils.extractor(context, path, "decode_failed")
        try {
            val format = MediaUtils.firstAudioTrack(extractor)
                ?: throw AudioException("no_audio", "The file has no audio track.")
            outputDir.mkdirs()
            val outFile = File(outputDir, "stem_${UUID.randomUUID()}.wav")
            val framesWritten = Ref.LongRef()
            try {
                BufferedOutputStream(FileOutputStream(outFile), 64 * 1024).use { out ->
                    // Room for the header, which is filled in once the length is known.
                    out.write(ByteArray(44))
                    val buffer = ByteBuffer.allocate(32 * 1024).order(ByteOrder.LITTLE_ENDIAN)
                    val channels = Ref.IntRef()
                    val left = Ref.ObjectRef<Resampler>()
                    val right = Ref.ObjectRef<Resampler>()
                    val leftSamples = Ref.ObjectRef<FloatArray>().apply { element = FloatArray(0) }
                    val rightSamples = Ref.ObjectRef<Any?>().apply { element = FloatArray(0) }
                    MediaUtils.decodeSamples(
                        extractor, format, Long.MAX_VALUE, "decode_failed",
                        StemSetup(channels, left, right),
                        FrameProcessor(
                            leftSamples, rightSamples, channels, left as Ref.ObjectRef<Any?>,
                            right as Ref.ObjectRef<Any?>, buffer, out, framesWritten,
                        ),
                    )
                    // The frames the resamplers still hold go out last.
                    (left.element as Resampler?)?.let {
                        // Runs only when resamplers were created, and whatever they still hold is
                        // written as a final pair.
                        writeFrames(buffer, out, framesWritten, it.flush(), (right.element as Resampler).flush())
                    }
                }
                // No decoded frames is an error, and the catch below then deletes the file.
                if (framesWritten.element == 0L) throw AudioException("no_audio", "The file has no sound.")
                // Mode rw does not truncate, so only the first 44 bytes are replaced.
                RandomAccessFile(outFile, "rw").use { it.write(wavHeader(framesWritten.element)) }
            } catch (t: Throwable) {
                outFile.delete()
                throw t
            }
            // The size includes the header, so 1000 frames give 44 + 4000 = 4044 bytes.
            return Pair(outFile, outFile.length())
        } finally {
            extractor.release()
        }
    }

    /** Writes [left] and [right] to [out] as interleaved 16-bit little-endian frames and counts them. */
    @JvmStatic
    fun writeFrames(buffer: ByteBuffer, out: OutputStream, framesWritten: Ref.LongRef, left: FloatArray, right: FloatArray) {
        // Arrays of unequal length write only the shorter length.
        val frames = minOf(left.size, right.size)
        var index = 0
        while (index < frames) {
            buffer.clear()
            // Chunks of at most 8192 frames fit the 32 KiB buffer, so 10000 frames go out as 8192
            // and then 1808.
            val count = minOf(frames - index, buffer.capacity() / 4)
            for (k in index until index + count) {
                buffer.putShort(toShort(left[k]))
                buffer.putShort(toShort(right[k]))
            }
            out.write(buffer.array(), 0, count * 4)
            index += count
        }
        framesWritten.element += frames
    }

    /**
     * Scales to 16 bits and clips: 1.0 would give 32768 and becomes 32767, while -1.0 stays
     * -32768.
     */
    private fun toShort(sample: Float): Short = (sample * 32768f).toInt().coerceIn(-32768, 32767).toShort()

    private fun wavHeader(frames: Long): ByteArray {
        val rate = StemMixer.STEM_RATE
        val dataBytes = (frames * 4).toInt()
        // The header declares PCM format 1, two channels, four bytes per frame and 16 bits per
        // sample. The RIFF size is 36 plus the data length.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(rate)
            .putInt(rate * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes)
            .array()
    }
}
