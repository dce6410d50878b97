package app.audio2

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.nio.ByteOrder
import kotlin.math.roundToLong

object MediaUtils {
	/** The lossless audio MIME types that getAudioMimeType reports. */
	private val SUPPORTED_MIME_TYPES = setOf("audio/raw", "audio/flac", "audio/alac")
	
	/** Returns the MIME type of the source file's first audio track, if it is one of the supported types. */
	fun getAudioMimeType(context: Context, source: String): String? = try {
		// Any failure, including a missing file or no audio track, yields null rather than an
		// exception.
		val extractor = extractor(context, source, "export_failed")
		try {
			val trackFormat = firstAudioTrack(extractor)
			val mimeType = trackFormat?.getString(MediaFormat.KEY_MIME)
			if (mimeType != null && mimeType in SUPPORTED_MIME_TYPES) mimeType
			else null
		} finally {
			extractor.release()
		}
	} catch (e: Exception) {
		null
	}
	
	/**
	Decodes the selected track up to the given time, reporting the output format once and handing
	each batch of interleaved floating-point sound frames to onSamples, which returns whether to go on.
	*/
	@Throws(AudioException::class)
	fun decodeSamples(
		extractor: MediaExtractor, trackFormat: MediaFormat, trimEndMicros: Long,
		errorCode: String, onFormat: (Int, Int) -> Unit, onSamples: (FloatArray, Int) -> Boolean
	) {
		val mimeType = trackFormat.getString(MediaFormat.KEY_MIME) ?: throw AudioException("no_audio", "The track has no type.")
		val decoder = try {
			MediaCodec.createDecoderByType(mimeType)
		} catch (e: Exception) {
			throw AudioException(errorCode, "No decoder for $mimeType.")
		}
		// The decoder is stopped and released on every exit: exceptions, end of stream, or
		// onSamples returning false.
		try {
			try {
				decoder.configure(trackFormat, null, null, 0)
				decoder.start()
			} catch (e: Exception) {
				throw AudioException(errorCode, "Cannot decode $mimeType: ${e.message}")
			}
			val info = MediaCodec.BufferInfo()
			// Reused across batches and only grown, so it can hold stale samples past the current
			// batch; onSamples is given the frame count to read.
			var floatSamples = FloatArray(0)
			var inputDone = false
			var outputIdleStreak = 0
			var formatReported = false
			var sourceRate = 0
			var sourceChannels = 0
			var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
			while (true) {
				// Feed the next source sample into the decoder whenever an input buffer is free and
				// its time is at or before the chosen trimmed length.
				if (!inputDone) {
					// The 10 ms timeout keeps the loop alternating between feeding input and
					// draining output.
					val inputIndex = decoder.dequeueInputBuffer(10_000)
					if (inputIndex >= 0) {
						val inputBuffer = decoder.getInputBuffer(inputIndex)!!
						val size = extractor.readSampleData(inputBuffer, 0)
						val time = extractor.sampleTime
						// A sample past the trim end is handled like the end of the source: an
						// empty end-of-stream buffer is queued in its place.
						if (size < 0 || time > trimEndMicros) {
							decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
							inputDone = true
						} else {
							decoder.queueInputBuffer(inputIndex, 0, size, time, 0)
							extractor.advance()
						}
					}
				}
				val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)
				when {
					// The format can arrive before any data; it is kept for the next output
					// buffer.
					outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
						val outFormat = decoder.outputFormat
						sourceRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
						sourceChannels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
						pcmEncoding = if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING))
							outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
					}
					outputIndex >= 0 -> {
						val finalBuffer = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
						if (info.size > 0) {
							// The decoder sent data before reporting its output format.
							if (sourceRate == 0) {
								// Get the format from the decoder's current output buffer.
								val bufferFormat = decoder.getOutputFormat(outputIndex)
								sourceRate = bufferFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
								sourceChannels = bufferFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
								pcmEncoding = if (bufferFormat.containsKey(MediaFormat.KEY_PCM_ENCODING))
									bufferFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
							}
							// Checked before the division by channels below, so a missing format
							// fails here.
							if (sourceRate <= 0 || sourceChannels <= 0) throw AudioException(errorCode, "The decoder gave no format.")
							if (!formatReported) {
								onFormat.invoke(sourceRate, sourceChannels)
								formatReported = true
							}
							val outputBuffer = decoder.getOutputBuffer(outputIndex)!!
							outputBuffer.position(info.offset)
							outputBuffer.limit(info.offset + info.size)
							// The float, int and short views made below take this byte order.
							outputBuffer.order(ByteOrder.nativeOrder())
							// Get the source's bytes per sample.
							val bytesPerSample = when (pcmEncoding) {
								AudioFormat.ENCODING_PCM_8BIT -> 1
								AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
								AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 4
								else -> 2
							}
							// A trailing partial frame is dropped, e.g. 16-bit stereo with 4,098
							// bytes gives 1,024 frames.
							val frameCount = info.size / (bytesPerSample * sourceChannels)
							val sampleCount = frameCount * sourceChannels
							if (floatSamples.size < sampleCount) floatSamples = FloatArray(sampleCount)
							// Read the current batch from the decoder buffer as floating-point samples.
							when (pcmEncoding) {
								AudioFormat.ENCODING_PCM_FLOAT -> {
									val floatBuffer = outputBuffer.asFloatBuffer()
									floatBuffer.get(floatSamples, 0, sampleCount)
								}
								AudioFormat.ENCODING_PCM_8BIT -> {
									// 8-bit PCM is unsigned with 128 as silence, e.g. 0 maps to
									// −1.0 and 255 to about 0.992.
									for (index in 0 until sampleCount) floatSamples[index] = ((outputBuffer.get().toInt() and 0xFF) - 128) / 128f
								}
								AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
									for (index in 0 until sampleCount) {
										val low = outputBuffer.get().toInt() and 0xFF
										val middle = outputBuffer.get().toInt() and 0xFF
										// The high byte keeps its sign, so the 24-bit value is
										// sign-extended before dividing by 2^23.
										val high = outputBuffer.get().toInt()
										floatSamples[index] = ((high shl 16) or (middle shl 8) or low) / 8388608f
									}
								}
								AudioFormat.ENCODING_PCM_32BIT -> {
									val intBuffer = outputBuffer.asIntBuffer()
									for (index in 0 until sampleCount) floatSamples[index] = intBuffer.get() / 2147483648f
								}
								else -> {
									val shortBuffer = outputBuffer.asShortBuffer()
									for (index in 0 until sampleCount) floatSamples[index] = shortBuffer.get() / 32768f
								}
							}
							// Drop the frames of the buffer that lie before time zero.
							val startTime = info.presentationTimeUs
							var startFrames = 0
							if (startTime < 0) {
								// Rounded up to whole frames and capped at the batch size, e.g.
								// −500 µs at 48,000 Hz drops 24 frames.
								startFrames = Math.min(frameCount.toLong(),
										((-startTime) * sourceRate + 999_999) / 1_000_000).toInt()
							}
							val finalFrames = frameCount - startFrames
							var continuing = true
							if (finalFrames > 0) {
								if (startFrames > 0) System.arraycopy(floatSamples, startFrames * sourceChannels,
										floatSamples, 0, finalFrames * sourceChannels)
								// The array is reused for the next batch, so onSamples must copy
								// anything it keeps.
								continuing = onSamples.invoke(floatSamples, finalFrames)
							}
							decoder.releaseOutputBuffer(outputIndex, false)
							if (!continuing) break
						} else {
							decoder.releaseOutputBuffer(outputIndex, false)
						}
						if (finalBuffer) break
						// Any output buffer, even an empty one, resets the idle count.
						outputIdleStreak = 0
					}
					// If the decoder never signals the end of its output after all input was queued,
					// give up after 500 empty polls.
					else -> if (inputDone && ++outputIdleStreak > 500) break
				}
			}
		} finally {
			try {
				// stop can throw when the decoder never started; that is ignored so release still
				// runs.
				decoder.stop()
			} catch (ignored: Exception) {
			}
			decoder.release()
		}
	}
	
	/**
	Gets the source file's length in seconds, preferring the container's metadata and falling back
	to the audio track's duration entry. Returns NaN when the file reports none.
	*/
	fun getDurationSeconds(context: Context, source: String, trackFormat: MediaFormat): Double {
		// Metadata failures are swallowed and fall through to the track's own duration.
		val metadataMillis = try {
			val retriever = MediaMetadataRetriever()
			try {
				if (isUriSource(source)) retriever.setDataSource(context, Uri.parse(source))
				else retriever.setDataSource(source)
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
			} finally {
				retriever.release()
			}
		} catch (e: Exception) {
			null
		}
		// Metadata duration is in milliseconds, e.g. 90,500 gives 90.5 seconds.
		if (metadataMillis != null && metadataMillis > 0) return metadataMillis / 1000.0
		if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
			// The track's duration entry is in microseconds.
			val micros = trackFormat.getLong(MediaFormat.KEY_DURATION)
			if (micros > 0) return micros / 1_000_000.0
		}
		return Double.NaN
	}
	
	/**
	Converts the chosen trimmed length in seconds into microseconds, or returns Long.MAX_VALUE when
	there is no trim or the trim isn't shorter than the full length.
	*/
	fun getTrimEndMicros(trimmedLengthSeconds: Double, fullLengthSeconds: Double): Long {
		return when {
			// A zero or negative trim means none, and an unknown full length allows any positive
			// trim. E.g. 12.5 seconds gives 12,500,000.
			trimmedLengthSeconds > 0 && (fullLengthSeconds.isNaN() || fullLengthSeconds > trimmedLengthSeconds) ->
				(trimmedLengthSeconds * 1_000_000).roundToLong()
			else -> Long.MAX_VALUE
		}
	}
	
	/** Returns whether the source is a content URI or file URI rather than a direct file path. */
	fun isUriSource(source: String): Boolean =
			source.startsWith("content://") || source.startsWith("file://")
	
	/** Returns an extractor opened on the source path or URI. */
	@Throws(AudioException::class)
	fun extractor(context: Context, source: String, failureCode: String): MediaExtractor {
		// File paths are checked up front; URIs are left to setDataSource to reject.
		if (!isUriSource(source) && !File(source).isFile)
			throw AudioException(failureCode, "There is no file at $source.")
		return MediaExtractor().apply {
			try {
				// Get the source as a URI or file path.
				if (isUriSource(source)) setDataSource(context, Uri.parse(source), null)
				else setDataSource(source)
			} catch (e: Exception) {
				// Released here since the caller never receives the extractor when opening fails.
				release()
				throw AudioException(failureCode, "Cannot open this file: ${e.message}")
			}
		}
	}
	
	/** Selects the file's first audio track for decoding and returns its format. */
	fun firstAudioTrack(extractor: MediaExtractor): MediaFormat? {
		val trackCount = extractor.trackCount
		for (trackIndex in 0 until trackCount) {
			val trackFormat = extractor.getTrackFormat(trackIndex)
			val mimeType = trackFormat.getString(MediaFormat.KEY_MIME)
			// Only the first audio track is selected; tracks without a MIME type are skipped.
			if (mimeType?.startsWith("audio/") == true) {
				extractor.selectTrack(trackIndex)
				return trackFormat
			}
		}
		return null
	}
}
