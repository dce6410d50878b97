/*
 * Writes the audio of inputPath to outputPath, trying three methods in turn. If a MIME type is
 * found, AudioExport is tried first. If that fails for any reason other than no_audio, trimAacFile
 * is tried. If that does not remux, the audio is decoded and re-encoded to AAC through
 * decodeSamples, EncoderSetup and FrameWriter, which share Ref cells. Whichever method runs, the
 * output must in the end be a non-empty file.
 */
package app.audio2

import app.audio2.AudioExporter.queueSamples
import app.audio2.AudioExporter.trimAacFile
import app.audio2.MediaUtils.decodeSamples
import app.audio2.MediaUtils.extractor as openExtractor
import app.audio2.MediaUtils.firstAudioTrack as selectAudioTrack
import app.audio2.MediaUtils.getAudioMimeType
import app.audio2.MediaUtils.getDurationSeconds
import app.audio2.MediaUtils.getTrimEndMicros as trimEndMicros
import audio.export.AudioExport
import java.io.File
import kotlin.jvm.internal.Ref

class ExportTask(
  plugin: AudioMethodHandler,
  inputPath: String,
  outputPath: String,
  maxSeconds: Double,
) : () -> Any {
  private val plugin = plugin
  private val inputPath = inputPath
  private val outputPath = outputPath
  private val maxSeconds = maxSeconds

  override fun invoke(): Any {
    val context = plugin.context
    // Creates the output's parent directories before any method writes to it.
    File(outputPath).parentFile?.mkdirs()
    if (getAudioMimeType(context, inputPath) != null) {
      try {
        return AudioExport.exportAudio(context, inputPath, outputPath, maxSeconds)
      } catch (e: AudioException) {
        // A file without audio ends the export; other failures fall through.
        if (e.errorCode == "no_audio") {
          // Any other AudioException, and any other Exception, falls through to the next method.
          throw e
        }
      } catch (_: Exception) {
      }
    }
    var remuxed = false
    try {
      // true means the remux produced the output, so re-encoding is skipped.
      remuxed = trimAacFile(context, inputPath, outputPath, maxSeconds)
    } catch (e: AudioException) {
      // An AudioException from remuxing ends the export; other exceptions fall back to
      // re-encoding.
      throw e
    } catch (_: Exception) {
    }
    if (!remuxed) {
      val extractor = openExtractor(context, inputPath, "export_failed")
      // Stays empty until EncoderSetup creates an encoder while decoding.
      val encoder = Ref.ObjectRef<Any?>()
      try {
        val format = selectAudioTrack(extractor)
            ?: throw AudioException("no_audio", "The file has no audio track.")
        val endUs = trimEndMicros(maxSeconds, getDurationSeconds(context, inputPath, format))
        val inputChannels = Ref.IntRef()
        val encodeChannels = Ref.IntRef()
        val resamplers = Ref.ObjectRef<List<Resampler>?>()
        val sampleLimit = Ref.LongRef().apply { element = Long.MAX_VALUE }
        decodeSamples(extractor, format, endUs, "export_failed",
          EncoderSetup(inputChannels, encodeChannels, resamplers, endUs, sampleLimit, maxSeconds, encoder, outputPath, 0),
          FrameWriter(sampleLimit, Ref.LongRef(), encodeChannels, resamplers, inputChannels, encoder))
        // If decoding never created an encoder, no audio was found.
        val finished = encoder.element as AacEncoder?
          ?: throw AudioException("no_audio", "The file has no sound.")
        // Each resampler's remaining samples are flushed into the encoder before the stream ends.
        resamplers.element?.let { list ->
          queueSamples(encodeChannels, encoder, list.map { it.flush() })
        }
        finished.signalEndOfStream()
      } catch (t: Throwable) {
        (encoder.element as AacEncoder?)?.let { created ->
          created.release()
          File(created.path).delete()
        }
        throw t
      } finally {
        extractor.release()
      }
    }
    val out = File(outputPath)
    // Checked for all three methods, so a missing or empty output is reported as export_failed.
    if (!out.isFile || out.length() == 0L) {
      throw AudioException("export_failed", "Cannot export this audio.")
    }
    return outputPath
  }
}
