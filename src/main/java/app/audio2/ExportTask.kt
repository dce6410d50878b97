package app.audio2

import audio.export.AudioExport
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Writes audio to outputPath by trying AudioExport, then trimAacFile, then decoding and encoding
 * to AAC, and returns outputPath.
 */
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
    File(outputPath).parentFile?.mkdirs()
    // AudioExport is tried only when a MIME type is found.
    if (getAudioMimeType(context, inputPath) != null) {
      try {
        return AudioExport.exportAudio(context, inputPath, outputPath, maxSeconds)
      } catch (e: AudioException) {
        // A file without audio ends the export; other failures fall through.
        if (e.errorCode == "no_audio") {
          throw e
        }
      } catch (_: Exception) {
      }
    }
    var remuxed = false
    // An AudioException from the remux ends the export; other failures fall through to
    // re-encoding.
    try {
      remuxed = trimAacFile(context, inputPath, outputPath, maxSeconds)
    } catch (e: AudioException) {
      throw e
    } catch (_: Exception) {
    }
    if (!remuxed) {
      val extractor = openExtractor(context, inputPath, "export_failed")
      // Held in a Ref so both callbacks and the catch block can reach the encoder.
      val encoder = Ref.ObjectRef<AacEncoder?>()
      try {
        val format = selectAudioTrack(extractor)
            ?: throw AudioException("no_audio", "The file has no audio track.")
        val endUs = trimEndMicros(maxSeconds, getDurationSeconds(context, inputPath, format))
        var inputChannels = 1
        val encodeChannels = Ref.IntRef().apply { element = 1 }
        var resamplers: List<Resampler>? = null
        var sampleLimit = Long.MAX_VALUE
        var samplesSeen = 0L
        decodeSamples(extractor, format, endUs, "export_failed", { _, channelCount, sampleRate ->
          inputChannels = if (channelCount <= 1) 1 else channelCount
          // At most two channels are encoded; wider input keeps only its first two.
          encodeChannels.element = if (channelCount <= 1) 1 else 2
          if (sampleRate != 16000) {
            // One resampler per encoded channel, so each channel is resampled on its own.
            resamplers = List(encodeChannels.element) { Resampler(sampleRate.toDouble(), 16000.0) }
          }
          if (maxSeconds > 0) {
            sampleLimit = endUs * sampleRate / 1_000_000
          }
          encoder.element = AacEncoder(
            outputPath,
            if (resamplers == null) sampleRate else 16000,
            encodeChannels.element,
          )
        }, { chunk, _ ->
          val frameCount = chunk.count / inputChannels
          // Mono averages every input channel; stereo copies input channels 0 and 1 unchanged.
          val channelData = List(encodeChannels.element) { ch ->
            FloatArray(frameCount) { f ->
              if (encodeChannels.element == 1) {
                var sum = 0f
                for (c in 0 until inputChannels) {
                  sum += chunk.floatBuffer.get(f * inputChannels + c)
                }
                sum / inputChannels
              } else {
                chunk.floatBuffer.get(f * inputChannels + ch)
              }
            }
          }
          val prepared = resamplers?.mapIndexed { i, res -> res.process(channelData[i], false) }
              ?: channelData
          queueSamples(encodeChannels, encoder, prepared)
          samplesSeen += frameCount
          samplesSeen < sampleLimit
        })
        // The encoder is created only in the format callback, so null means no format was ever
        // seen.
        val finished = encoder.element
          ?: throw AudioException("no_audio", "The file has no sound.")
        // The resampler tails must be queued before the end of stream is signalled.
        resamplers?.let { list ->
          queueSamples(encodeChannels, encoder, list.map { it.flush() })
        }
        finished.signalEndOfStream()
      } catch (t: Throwable) {
        // A failed encode leaves no partial output file behind.
        encoder.element?.let { created ->
          created.release()
          File(created.path).delete()
        }
        throw t
      } finally {
        extractor.release()
      }
    }
    val out = File(outputPath)
    // Covers all three paths, including a remux that wrote nothing.
    if (!out.isFile || out.length() == 0L) {
      throw AudioException("export_failed", "Cannot export this audio.")
    }
    return outputPath
  }
}
