/*
 * Transcodes a file's first audio track, cut at a time limit, into a WAV or AAC file.
 * decodeSamples drives the extractor and hands decoded frames to a FrameWriter. EncoderSetup
 * creates the output into the shared encoder reference, and that reference then decides which
 * finishing steps run. Ref holders carry channel counts, resamplers, the frame limit and frames
 * read between setup and writer.
 */
package audio.export

import android.content.Context
import app.audio2.AacEncoder
import app.audio2.AudioException
import app.audio2.AudioExporter
import app.audio2.EncoderSetup
import app.audio2.FrameWriter
import app.audio2.MediaUtils
import app.audio2.Resampler
import app.audio2.WavWriter
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

object AudioExport {
    /**
     * Decodes the first audio track of [input] up to [maxSeconds] (0 for all of it) and writes it
     * to [output]: a 16-bit WAV when the name ends in .wav, AAC otherwise. Returns [output].
     */
    @Throws(AudioException::class)
    fun exportAudio(context: Context, input: String, output: String, maxSeconds: Double): String {
        val extractor = MediaUtils.extractor(context, input, "export_failed")
        // This is filled through EncoderSetup while decoding. If it holds neither an AacEncoder
        // nor a WavWriter afterwards, the export fails with no_audio.
        val encoder = Ref.ObjectRef<Any?>()
        try {
            val format = MediaUtils.firstAudioTrack(extractor)
                ?: throw AudioException("no_audio", "The file has no audio track.")
            val endUs = MediaUtils.getTrimEndMicros(maxSeconds, MediaUtils.getDurationSeconds(context, input, format))
            // Mode 1 selects WAV and 0 selects AAC, both for EncoderSetup and for the FrameWriter
            // constructor picked below.
            val mode = if (output.lowercase(Locale.ROOT).endsWith(".wav")) 1 else 0
            val sourceChannels = Ref.IntRef()
            val outChannels = Ref.IntRef()
            val resamplers = Ref.ObjectRef<List<Resampler>?>()
            val frameLimit = Ref.LongRef().apply { element = Long.MAX_VALUE }
            val framesRead = Ref.LongRef()
            val writer = if (mode == 0) FrameWriter(frameLimit, framesRead, outChannels, resamplers, sourceChannels, encoder)
            else FrameWriter(frameLimit, framesRead, outChannels, resamplers, encoder, sourceChannels)
            MediaUtils.decodeSamples(
                extractor, format, endUs, "export_failed",
                EncoderSetup(sourceChannels, outChannels, resamplers, endUs, frameLimit, maxSeconds, encoder, output, mode),
                writer,
            )
            // The frames the resamplers still hold go out before the file is finished.
            val tails = resamplers.element?.map { it.flush() }
            when (val target = encoder.element) {
                is AacEncoder -> {
                    if (tails != null) AudioExporter.queueSamples(outChannels, encoder, tails)
                    target.signalEndOfStream()
                }
                is WavWriter -> {
                    if (tails != null) target.writeSamples(tails)
                    target.finalizeHeader()
                }
                else -> throw AudioException("no_audio", "The file has no sound.")
            }
            return output
        } catch (t: Throwable) {
            // On any failure the partial output is released, or its WAV header is finished with
            // errors ignored, and the file is then deleted before the error is rethrown.
            when (val target = encoder.element) {
                is AacEncoder -> target.release()
                is WavWriter -> runCatching { target.finalizeHeader() }
            }
            File(output).delete()
            throw t
        } finally {
            // The extractor is released whether the export succeeded or failed.
            extractor.release()
        }
    }
}
