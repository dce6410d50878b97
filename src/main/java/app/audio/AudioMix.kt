/*
 * Renders a list of audio sources into one stereo AAC file in two passes. The first pass mixes
 * every source in blocks of up to 4096 frames into a temporary float file beside the output, and
 * an optional meter sees each block. The second pass reads that file back, scales it by the
 * meter's gain and runs a look-ahead peak limiter whose state lives in PeakLimiter's fields. It
 * then hands the result to the encoder as 16-bit frames. The temporary file exists because the
 * loudness gain is known only after the whole mix has been seen, and it and the decoders are
 * cleaned up on success and failure alike.
 */
package app.audio

import app.audio2.AacEncoder
import app.media.AudioDecoder
import app.media.AudioSampleReader
import app.media.LoudnessMeter
import android.media.MediaExtractor
import android.media.MediaFormat
import mixer.AudioSource
import mixer.GainEnvelope
import mixer.MixTrack
import mixer.PeakLimiter
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteOrder
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.roundToLong

@Throws(IOException::class)
fun renderMixToFile(
        sources: ArrayList<AudioSource>,
        outputPath: String,
        durationSec: Double,
        loudnessNormalize: Boolean
    ) {
        val sampleRate = 48000
        val bufSize = 4096
        // A non-positive duration means ending at the latest source end, which is its file length
        // plus its start offset. getAudioDuration gives 0.0 for an unreadable file, so such a
        // source counts only its offset. An empty source list gives 0.0, and the require below
        // throws.
        val duration = if (durationSec > 0) durationSec else sources.maxOfOrNull { getAudioDuration(it.path) + it.startSec } ?: 0.0
        require(duration > 0) { "nothing to render" }
        // Counts stereo frames, not single samples: 2.5 s gives 120000.
        val totalSamples = (duration * sampleRate).roundToLong()
        File(outputPath).parentFile?.mkdirs()

        // Start offsets become frame counts at 48 kHz, so 1.5 s is 72000. A source gets a
        // GainEnvelope only when normalizing is on both for the whole render and for that source.
        val mixTracks = sources.map { src ->
            MixTrack(
                AudioSampleReader(AudioDecoder(src.path)),
                (src.startSec * sampleRate).roundToLong(),
                src.gainDb,
                if (loudnessNormalize && src.loudnessNormalize) GainEnvelope() else null
            )
        }
        val tmpPath = "$outputPath.pcm"
        val meter = if (loudnessNormalize) LoudnessMeter() else null

        try {
            // Frames are stored as big-endian float pairs of 8 bytes, so 60 s is 2,880,000 frames
            // or about 23 MB.
            DataOutputStream(BufferedOutputStream(FileOutputStream(tmpPath), 65536)).use { out ->
                val buf = FloatArray(bufSize * 2)
                var written = 0L
                while (written < totalSamples) {
                    val n = minOf(bufSize.toLong(), totalSamples - written).toInt()
                    // Cleared first because every track is handed the same buffer for the same
                    // frame range.
                    Arrays.fill(buf, 0, n * 2, 0f)
                    for (t in mixTracks) t.mixInto(buf, written, n)
                    meter?.process(buf, n)
                    for (i in 0 until n * 2) out.writeFloat(buf[i])
                    written += n
                }
            }

            val loudnessGain = meter?.loudnessGain ?: 1f

            val writer = AacEncoder(outputPath, sampleRate, 2)
            try {
                val limiter = PeakLimiter()
                val lookahead = limiter.lookaheadSize
                // Holds one block of limited output plus room for the lookahead frames that the
                // final flush emits.
                val outBuf = FloatArray((bufSize + lookahead) * 2)
                var outN = 0

                // Takes in one frame and emits the frame from lookahead steps earlier. g is the
                // gain that brings this frame down to the threshold, so a frame at twice the
                // threshold gets 0.5. A deque of index and gain pairs keeps the smallest g of the
                // window at its front as the target. The output gain moves toward the target by
                // attack when falling and by release when rising, then is capped at the delayed
                // frame's own g.
                fun processSample(l: Float, r: Float) {
                    val mag = maxOf(abs(l), abs(r))
                    val g = if (mag > limiter.threshold) limiter.threshold / mag else 1f
                    // Write into ring buffer
                    limiter.lookaheadL[limiter.lookaheadWrite] = l
                    limiter.lookaheadR[limiter.lookaheadWrite] = r
                    limiter.lookaheadGains[limiter.lookaheadWrite] = g
                    val capacity = limiter.dequeIndices.size
                    // Deque: remove dominated elements from back
                    while (limiter.dequeSize > 0 && limiter.dequeValues[(limiter.dequeRead + (limiter.dequeSize - 1)) % capacity] >= g) {
                        limiter.dequeSize--
                    }
                    // Add to back
                    val back = (limiter.dequeRead + limiter.dequeSize) % capacity
                    limiter.dequeIndices[back] = limiter.processed
                    limiter.dequeValues[back] = g
                    limiter.dequeSize++
                    val oldest = limiter.processed - lookahead
                    // Remove expired from front
                    while (limiter.dequeSize > 0 && limiter.dequeIndices[limiter.dequeRead % capacity] < oldest) {
                        limiter.dequeRead = (limiter.dequeRead + 1) % capacity
                        limiter.dequeSize--
                    }
                    limiter.processed++
                    limiter.lookaheadWrite = (limiter.lookaheadWrite + 1) % (lookahead + 1)
                    // The first lookahead calls only fill the window and emit nothing.
                    if (oldest < 0) return
                    // Peek minimum from front of deque
                    val targetGain = limiter.dequeValues[limiter.dequeRead % capacity]

                    limiter.outputGain = if (targetGain < limiter.outputGain)
                        limiter.outputGain + (targetGain - limiter.outputGain) * limiter.attack
                    else
                        minOf(targetGain, limiter.outputGain + (1f - limiter.outputGain) * limiter.release)
                    limiter.outputGain = minOf(limiter.outputGain, limiter.lookaheadGains[limiter.lookaheadWrite])
                    val readGain = limiter.outputGain

                    outBuf[outN * 2] = limiter.lookaheadL[limiter.lookaheadWrite] * readGain
                    outBuf[outN * 2 + 1] = limiter.lookaheadR[limiter.lookaheadWrite] * readGain
                    outN++
                }

                // Copies the pending frames into encoder input buffers as clipped 16-bit stereo at
                // 4 bytes a frame. When no input buffer frees up within 10 ms, it drains encoder
                // output and tries again.
                fun feedEncoder() {
                    var offset = 0
                    if (outN > 0) {
                        val enc = writer.codec
                        while (offset < outN) {
                            val idxIn = enc.dequeueInputBuffer(10_000)
                            if (idxIn < 0) { writer.drainOutput(false); continue }
                            val bb = enc.getInputBuffer(idxIn)!!.order(ByteOrder.nativeOrder())
                            bb.clear()
                            val maxFrames = bb.capacity() / 4
                            val nFrames = minOf(maxFrames, outN - offset)
                            for (i in 0 until nFrames * 2) {
                                val v = outBuf[offset * 2 + i].coerceIn(-1f, 1f)
                                bb.putShort((v * Short.MAX_VALUE).toInt().toShort())
                            }
                            // presentationUs counts frames here, and this converts them at 48 kHz,
                            // so after 96000 frames the timestamp is 2,000,000 µs.
                            val pts = writer.presentationUs * 1_000_000L / 48000
                            enc.queueInputBuffer(idxIn, 0, nFrames * 4, pts, 0)
                            writer.presentationUs += nFrames
                            offset += nFrames
                            writer.drainOutput(false)
                        }
                    }
                    outN = 0
                }

                DataInputStream(BufferedInputStream(FileInputStream(tmpPath), 65536)).use { inp ->
                    var remaining = totalSamples
                    while (remaining > 0) {
                        val n = minOf(bufSize.toLong(), remaining).toInt()
                        for (i in 0 until n) {
                            processSample(inp.readFloat() * loudnessGain, inp.readFloat() * loudnessGain)
                        }
                        feedEncoder()
                        remaining -= n
                    }
                }
                // Feeding lookahead silent frames pushes out the last real ones, so output and
                // input frame counts match.
                for (i in 0 until lookahead) processSample(0f, 0f)
                feedEncoder()
            } catch (e: Throwable) {
                // A failure while releasing is attached to the original error, which is then
                // rethrown.
                try {
                    writer.release()
                } catch (closeError: Throwable) {
                    e.addSuppressed(closeError)
                }
                throw e
            }

            writer.signalEndOfStream()
        } finally {
            File(tmpPath).delete()
            for (track in mixTracks) {
                val decoder = track.reader.decoder
                val codec = decoder.codec
                try {
                    codec.stop()
                } catch (e: Exception) {
                    // The codec may already be stopped; it is released either way
                }
                codec.release()
                decoder.extractor.release()
            }
        }
    }

/**
 * Returns the first audio track's duration in seconds, converted from microseconds. The result is
 * 0.0 when there is no audio track, no duration or any exception, and the extractor is released in
 * every case.
 */
fun getAudioDuration(path: String): Double {
        val ext = MediaExtractor()
        return try {
            ext.setDataSource(path)
            (0 until ext.trackCount)
                .map { ext.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }
                ?.getLong(MediaFormat.KEY_DURATION)
                ?.let { it / 1_000_000.0 } ?: 0.0
        } catch (e: Exception) { 0.0 } finally {
            ext.release()
        }
    }
