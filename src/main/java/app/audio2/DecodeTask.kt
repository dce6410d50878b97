package app.audio2

import app.pcm.writeSamples
import io.flutter.util.PathUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.jvm.internal.Ref

// Decodes the audio of a file into 16 kHz float samples in a cache file.
class DecodeTask(plugin: AudioMethodHandler, path: String, maxSeconds: Double) : () -> Any {

  /**
   * Kept for invoke, which runs later on the plugin's executor.
   */
  private val plugin = plugin
  private val path = path
  private val maxSeconds = maxSeconds

  override fun invoke(): Any {
    val context = plugin.context
    val cacheDir = File(PathUtils.getCacheDirectory(context))
    val extractor = openExtractor(context, path, "decode_failed")
    try {
      val format = selectAudioTrack(extractor)
          ?: throw AudioException("no_audio", "The file has no audio track.")
      val sourceSeconds = getDurationSeconds(context, path, format)
      val endUs = trimEndMicros(maxSeconds, sourceSeconds)
      cacheDir.mkdirs()
      // A random name, so repeated or queued decodes never overwrite each other's output.
      val outFile = File(cacheDir, "amt_${UUID.randomUUID()}.f32")
      val framesWritten = Ref.LongRef()
      try {
        BufferedOutputStream(FileOutputStream(outFile), 64 * 1024).use { out ->
          val bytes = ByteBuffer.allocate(32 * 1024).order(ByteOrder.LITTLE_ENDIAN)
          var resampler: Resampler? = null
          var channels = 1
          var sampleLimit = Long.MAX_VALUE
          var samplesSeen = 0L
          var mono = FloatArray(0)
          decodeSamples(extractor, format, endUs, "decode_failed", { _, channelCount, sampleRate ->
            channels = if (channelCount <= 1) 1 else channelCount
            if (sampleRate != 16000) {
              resampler = Resampler(sampleRate.toDouble(), 16000.0)
            }
            if (maxSeconds > 0) {
              // The limit is in source-rate frames, e.g. 30 s at 44100 Hz gives 1,323,000.
              sampleLimit = endUs * sampleRate / 1_000_000
            }
          }, { chunk, _ ->
            // Mix all channels down to one before resampling.
            val frameCount = chunk.count / channels
            // The buffer only grows and is reused across chunks.
            if (mono.size < frameCount) {
              mono = FloatArray(frameCount)
            }
            for (f in 0 until frameCount) {
              var sum = 0f
              for (c in 0 until channels) {
                sum += chunk.floatBuffer.get(f * channels + c)
              }
              mono[f] = sum / channels
            }
            // Passes exactly this chunk's frames, not the larger buffer.
            val input = mono.copyOf(frameCount)
            writeSamples(bytes, out, framesWritten, resampler?.process(input, false) ?: input)
            samplesSeen += frameCount
            // Checked after the chunk is written, so output may run up to one chunk past the
            // limit.
            samplesSeen < sampleLimit
          })
          // Writes the samples still held by the resampler.
          resampler?.let { res ->
            writeSamples(bytes, out, framesWritten, res.flush())
          }
        }
        if (framesWritten.element == 0L) {
          throw AudioException("no_audio", "The file has no sound.")
        }
      } catch (t: Throwable) {
        // A partial file is no use to the caller.
        outFile.delete()
        throw t
      }

      // Output is always 16 kHz, so 48000 frames give 3.0 seconds.
      val seconds = framesWritten.element.toDouble() / 16000
      return mapOf(
        "path" to outFile.absolutePath,
        "seconds" to seconds,
        "sourceSeconds" to if (sourceSeconds.isNaN()) seconds else sourceSeconds,
      )
    } finally {
      extractor.release()
    }
  }
}
