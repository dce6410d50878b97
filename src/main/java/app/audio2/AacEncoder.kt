/*
 * Wraps a MediaCodec AAC-LC encoder that feeds a MediaMuxer writing an MP4 file at path. The
 * constructor deletes any old file, then configures and starts the codec and opens the muxer.
 * drainOutput moves finished encoded buffers into the muxer, adding the track and starting the
 * muxer at the codec's first output-format change. signalEndOfStream queues the end-of-stream
 * marker, drains to the end and releases everything. trackAdded is the shared gate: no sample is
 * written until it is true, and release stops the muxer only when it is set.
 */
package app.audio2

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

/// AAC-LC in an MP4 container.
class AacEncoder(
    val path: String,
    val sampleRate: Int,
    val channels: Int,
) {
    val codec: MediaCodec
    val muxer: MediaMuxer
    val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Muxer track returned by addTrack; it stays -1 until the codec reports its output format.
     */
    var trackIndex = -1
    var trackAdded    = false
    var presentationUs = 0L
    /**
     * Makes release idempotent, so a second call does nothing.
     */
    var released = false

    init {
        File(path).delete() // Start from a fresh file
        
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            sampleRate,
            channels,
        )
        
        format.setInteger(
            MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC
        )
        
        // 128 kbit/s for mono, 192 kbit/s for any other channel count.
        format.setInteger(MediaFormat.KEY_BIT_RATE, if (channels == 1) 128000 else 192000)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        // If configure, start or muxer creation fails, the codec already created is released
        // before the error is rethrown as AudioException.
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            codec.release()
            throw AudioException("export_failed", "Cannot encode AAC: ${e.message}")
        }
    }

    fun drainOutput(endOfStream: Boolean) {
        var idleTries = 0
        while (true) {
            // Waits 10 ms per attempt only when draining to the end; otherwise it returns at once
            // when nothing is ready.
            val index = codec.dequeueOutputBuffer(
                bufferInfo,
                if (endOfStream) 10_000L else 0L,
            )
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // Without end of stream, the first empty poll ends the drain; at end of
                    // stream, 500 consecutive 10 ms waits with no output end it.
                    if (!endOfStream || ++idleTries > 500) return // ~5 s without output → give up
                }

                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The muxer can take its track only once the codec knows the real output
                    // format, and it must be started before writeSampleData.
                    trackIndex = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    trackAdded = true
                }

                index >= 0 -> {
                    val buffer = codec.getOutputBuffer(index)!!
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec-config data travels in the output format given to addTrack, so it
                        // is dropped here rather than written as a sample.
                        bufferInfo.size = 0
                    }
                    if (bufferInfo.size > 0 && trackAdded) {
                        // Restrict the buffer to the region the codec filled
                        buffer.position(bufferInfo.offset)
                        buffer.limit(bufferInfo.offset + bufferInfo.size)
                        muxer.writeSampleData(trackIndex, buffer, bufferInfo)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                    // Any real output buffer resets the idle counter, so the 5 s limit counts only
                    // a continuous stall.
                    idleTries = 0
                }
            }
        }
    }

    @Throws(AudioException::class)
    fun signalEndOfStream() {
        while (true) {
            val index = codec.dequeueInputBuffer(10_000)
            if (index >= 0) {
                // presentationUs is scaled by one million and divided by sampleRate, so it is
                // counted in frames; for example, 44100 at 44100 Hz gives 1000000 µs.
                val us = presentationUs * 1_000_000L / sampleRate
                codec.queueInputBuffer(
                    index, 0, 0, us,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                )
                break
            }
            // While no input buffer is free, pulling output without waiting lets the codec free
            // one.
            drainOutput(false)
        }
        drainOutput(true)
        // Read before release, so the check reflects whether the muxer ever got a track; resources
        // are released whether or not this throws.
        val produced = trackAdded
        release()
        if (!produced) throw AudioException("export_failed", "The encoder produced nothing.")
    }

    fun release() {
        if (released) return
        released = true
        try {
            // Stop failures are ignored so the codec and muxer are still released.
            codec.stop()
        } catch (_: Exception) {
        }
        codec.release()
        try {
            // MediaMuxer.stop throws on a muxer that was never started, which is the case while
            // trackAdded is false.
            if (trackAdded) muxer.stop()
        } catch (_: Exception) {
        } finally {
            muxer.release()
        }
    }
}
