package app.audio2

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/** A 16-bit PCM WAV file that audio data is written to. */
class WavWriter(
	private val path: String,
	private val sampleRate: Int,
	private val channels: Int
) {
	private val file = File(path).let { target ->
		
		// If a file with the same name exists, replace it.
		target.delete()
		
		// RandomAccessFile in "rw" mode doesn't truncate, so the delete above keeps old bytes from
		// trailing the new data.
		RandomAccessFile(target, "rw").apply {
			// Leave space for the 44-byte file header, which will be filled in later.
			write(ByteArray(44))
		}
	}
	
	/** The number of sound frames that have been written to the file. */
	private var framesWritten = 0L
	
	/**
	 * Starts empty and is replaced only when a batch needs more room, then reused for later
	 * batches.
	 */
	private var buffer = ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN)
	
	/**
	Fills in the 44-byte WAV file header based on the number of sound frames that have been written
	to the file, then closes the file.
	*/
	@Throws(IOException::class)
	fun finalizeHeader() {
		// Two bytes per 16-bit sample, e.g. 1,000 stereo frames make 4,000 data bytes.
		val dataBytes = framesWritten * channels * 2
		val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
		header.put("RIFF".toByteArray(Charsets.UTF_8))
		// The RIFF size counts everything after its own tag and size field: the 36 remaining
		// header bytes plus the data.
		header.putInt((44 - 8 + dataBytes).toInt())
		header.put("WAVE".toByteArray(Charsets.UTF_8))
		header.put("fmt ".toByteArray(Charsets.UTF_8))
		header.putInt(16)
		header.putShort(1) // PCM format
		header.putShort(channels.toShort())
		header.putInt(sampleRate)
		// Byte rate, e.g. 44,100 Hz stereo gives 176,400 bytes per second.
		header.putInt(sampleRate * channels * 2)
		// Block align: the bytes in one frame across all channels.
		header.putShort((channels * 2).toShort())
		header.putShort(16) // Bits per sample
		header.put("data".toByteArray(Charsets.UTF_8))
		header.putInt(dataBytes.toInt())
		file.seek(0)
		file.write(header.array())
		// After closing, writeSamples can no longer write to the file.
		file.close()
	}
	
	/** Appends a batch of sound frames to the file, converting the floating-point samples to 16-bit. */
	fun writeSamples(outputBuffer: List<FloatArray>) {
		// Only as many frames as the shortest channel holds are written.
		val frameCount = outputBuffer.minOf { it.size }
		// If no sound frames were produced, return without writing anything.
		if (frameCount == 0) return
		// Size the conversion buffer to hold the interleaved 16-bit samples, growing as needed.
		val neededBytes = frameCount * channels * 2
		if (buffer.capacity() < neededBytes) {
			buffer = ByteBuffer.allocate(neededBytes).order(ByteOrder.LITTLE_ENDIAN)
		}
		// Resets the position so this batch is written from the start of the buffer.
		buffer.clear()
		for (frameIndex in 0 until frameCount) {
			for (channelIndex in 0 until channels) {
				// Multiply by 32768 to convert the −1.0–1.0 samples to −32768–32767, clamp the results
				// to that final range, and write each sample as a 16-bit value.
				val scaledSample = (outputBuffer[channelIndex][frameIndex] * 32768f).roundToInt()
				buffer.putShort(scaledSample.coerceIn(-32768, 32767).toShort())
			}
		}
		// The buffer may be larger from an earlier batch, so only this batch's bytes are written.
		file.write(buffer.array(), 0, neededBytes)
		framesWritten += frameCount
	}
}
