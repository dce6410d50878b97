/*
 * Runs on the handler's worker thread and returns a map with the output path, the decoded length
 * and the source length. Decoding goes through MediaUtils.decodeSamples, which receives an
 * EncoderConfigurer and a FrameProcessor built over the same Ref cells. Whatever one of them
 * stores in those cells, the other can read. The extractor is released on every path, and the
 * output file is deleted on any failure.
 */
package app.audio2

import app.audio2.MediaUtils.decodeSamples
import app.audio2.MediaUtils.extractor as openExtractor
import app.audio2.MediaUtils.firstAudioTrack as selectAudioTrack
import app.audio2.MediaUtils.getDurationSeconds
import app.audio2.MediaUtils.getTrimEndMicros as trimEndMicros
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

  private val plugin = plugin
  private val path = path
  private val maxSeconds = maxSeconds

  override fun invoke(): Any {
    val context = plugin.context
    val cacheDir = File(PathUtils.getCacheDirectory(context))
    // The error code here matches the one ResultTask is given for "decode".
    val extractor = openExtractor(context, path, "decode_failed")
    try {
      val format = selectAudioTrack(extractor)
          ?: throw AudioException("no_audio", "The file has no audio track.")
      val sourceSeconds = getDurationSeconds(context, path, format)
      // The end position depends on both the requested maxSeconds and the source length.
      val endUs = trimEndMicros(maxSeconds, sourceSeconds)
      cacheDir.mkdirs()
      // A random UUID name, so repeated decodes never overwrite each other's output.
      val outFile = File(cacheDir, "amt_${UUID.randomUUID()}.f32")
      // Counts frames written; writeSamples and FrameProcessor both add to it, and it sets the
      // returned length.
      val framesWritten = Ref.LongRef()
      try {
        BufferedOutputStream(FileOutputStream(outFile), 64 * 1024).use { out ->
          val bytes = ByteBuffer.allocate(32 * 1024).order(ByteOrder.LITTLE_ENDIAN)
          // Empty at first; only the resampler stored here during decoding is flushed afterwards.
          val resampler = Ref.ObjectRef<Any?>()
          val channels = Ref.IntRef()
          // Long.MAX_VALUE means no sample limit unless EncoderConfigurer lowers it.
          val sampleLimit = Ref.LongRef().apply { element = Long.MAX_VALUE }
          val mono = Ref.ObjectRef<FloatArray>().apply { element = FloatArray(0) }
          decodeSamples(extractor, format, endUs, "decode_failed",
            EncoderConfigurer(resampler, channels, endUs, sampleLimit, maxSeconds),
            FrameProcessor(sampleLimit, Ref.LongRef(), mono, channels, resampler, bytes, out, framesWritten))
          (resampler.element as Resampler?)?.let { res ->
            writeSamples(bytes, out, framesWritten, res.flush())
          }
        }
        // A track that decodes to zero frames is reported as no_audio, and the catch below deletes
        // the empty file.
        if (framesWritten.element == 0L) {
          throw AudioException("no_audio", "The file has no sound.")
        }
      } catch (t: Throwable) {
        // A partial file is no use to the caller.
        outFile.delete()
        throw t
      }

      // Frames divided by 16000; for example 480000 frames give 30.0 seconds.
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
