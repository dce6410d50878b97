package app.audio2

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref

object AudioExporter {
	/** Standard audio sample rates. */
	val SUPPORTED_SAMPLE_RATES = setOf(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000)
	
	/** Converts a block of floating-point sound frames to 16-bit and queues it to the encoder. */
	fun queueSamples(channels: Ref.IntRef, encoder: Ref.ObjectRef<*>, outputBuffer: List<FloatArray>) {
		// Convert every sample to signed 16-bit, interleaved in the encoder's channel order, while
		// clamping the scaled samples to the 16-bit range.
		val samplesPerChannel = outputBuffer[0].size
		// One FloatArray per channel; the frame count comes from the first channel.
		val shorts = ShortArray(samplesPerChannel * channels.element)
		for (frameIndex in 0 until samplesPerChannel) for (channelIndex in 0 until channels.element) {
			// Scaled by 32767 and clamped; toInt truncates toward zero, e.g. 0.5 becomes 16,383.
			val scaledSample = (outputBuffer[channelIndex][frameIndex] * 32767f).coerceIn(-32768f, 32767f)
			shorts[frameIndex * channels.element + channelIndex] = scaledSample.toInt().toShort()
		}
		// Queue the converted samples to the encoder in as many input buffers as they require.
		val aacEncoder = encoder.element!! as AacEncoder
		var shortIndex = 0
		while (shortIndex < shorts.size) {
			val inputIndex = aacEncoder.codec.dequeueInputBuffer(10_000)
			// With no free input buffer, draining output lets the encoder free one before
			// retrying.
			if (inputIndex < 0) {
				aacEncoder.drainOutput(false)
				continue
			}
			val inputBuffer = aacEncoder.codec.getInputBuffer(inputIndex)!!
			inputBuffer.clear()
			inputBuffer.order(ByteOrder.nativeOrder())
			// Rounded down to whole frames so no buffer splits a frame, e.g. 4,096 free bytes in
			// stereo hold 2,048 samples.
			val count = Math.min(inputBuffer.remaining() / (aacEncoder.channels * 2) * aacEncoder.channels, shorts.size - shortIndex)
			inputBuffer.asShortBuffer().put(shorts, shortIndex, count)
			// Queue this batch of converted samples as one encoder input buffer, with a presentation
			// time at its frame position.
			val presentationMicroseconds = aacEncoder.presentationUs * 1_000_000L / aacEncoder.sampleRate
			aacEncoder.codec.queueInputBuffer(inputIndex, 0, count * 2, presentationMicroseconds, 0)
			aacEncoder.presentationUs += (count / aacEncoder.channels).toLong()
			aacEncoder.drainOutput(false)
			shortIndex += count
		}
	}
	
	/**
	Copies the AAC samples of the source's first audio track, up to the chosen trimmed length, into
	a new MPEG-4 file without re-encoding. Returns whether the destination file was written.
	*/
	@Throws(AudioException::class, IOException::class)
	fun trimAacFile(context: Context, sourcePath: String, destinationPath: String, trimmedLengthSeconds: Double): Boolean {
		val extractor = MediaUtils.extractor(context, sourcePath, "export_failed")
		try {
			val trackFormat = MediaUtils.firstAudioTrack(extractor) ?: throw AudioException("no_audio", "The file has no audio track.")
			// Other formats return false before the destination is touched.
			if (trackFormat.getString(MediaFormat.KEY_MIME) != MediaFormat.MIMETYPE_AUDIO_AAC) return false
			val trimEndMicros = MediaUtils.getTrimEndMicros(trimmedLengthSeconds,
					MediaUtils.getDurationSeconds(context, sourcePath, trackFormat))
			File(destinationPath).delete()
			val muxer = MediaMuxer(destinationPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
			var muxerStarted = false
			var wroteAnySample = false
			val sawSamples = try {
				val muxerTrack = muxer.addTrack(trackFormat)
				muxer.start()
				muxerStarted = true
				val bufferSize = if (trackFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
					// At least 64 KiB, or more when the track declares a larger maximum sample
					// size.
					Math.max(trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), 65_536) else 65_536
				val buffer = ByteBuffer.allocateDirect(bufferSize)
				val info = MediaCodec.BufferInfo()
				while (true) {
					val size = extractor.readSampleData(buffer, 0)
					if (size < 0) break
					val time = extractor.sampleTime
					// Reading stops at the first sample at or past the trim end.
					if (time >= trimEndMicros) break
					// Samples before time zero are skipped but still advanced past.
					if (time >= 0) {
						// Carry over the sample's time and sync flag, then write it to the destination
						// file as one audio packet.
						val flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
						info.set(0, size, time, flags)
						muxer.writeSampleData(muxerTrack, buffer, info)
						wroteAnySample = true
					}
					extractor.advance()
				}
				wroteAnySample
			} finally {
				// Stop the muxer if it was started, then release it.
				try {
					// stop is only called after a successful start; release runs either way. A muxer
					// stopped with no samples throws, and that case ends in false below.
					if (muxerStarted) try {
						muxer.stop()
					} catch (e: IllegalStateException) {
						if (wroteAnySample) throw e
					}
				} finally {
					muxer.release()
				}
			}
			if (sawSamples) return true
			// With no sample written, the empty destination is removed and false returned.
			File(destinationPath).delete()
		} finally {
			extractor.release()
		}
		return false
	}
}
