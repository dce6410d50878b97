/*
 * Handles one batch of interleaved float frames and writes PCM through shared refs. Mode 0 clips
 * the batch to the remaining frame budget, copies or averages the channels into a reusable mono
 * buffer, resamples it and calls writeSamples, then reports whether more frames are wanted. Mode 1
 * splits channels 0 and 1 into left and right buffers, resamples each with its own resampler and
 * passes both to StemDecoder.writeFrames, always asking for more. Because field meanings depend on
 * the mode, the casts in invoke hold only for the constructor that set it.
 */
package app.audio2

import app.pcm.writeSamples
import java.io.BufferedOutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

// Called per batch of interleaved samples. Mode 0 mixes every channel down to mono, mode 1
// writes the first two channels as stereo; some fields hold different refs in each mode.
class FrameProcessor : (FloatArray, Int) -> Boolean {
    val mode: Int
    /**
     * Frame limit in mode 0; in mode 1 it is only passed to StemDecoder.writeFrames.
     */
    val maxFrames: Ref.LongRef
    /**
     * A Ref.LongRef frame counter in mode 0, and the ObjectRef holding the left Resampler in mode
     * 1.
     */
    val frameCountRef: Serializable
    val mixBuffers: Ref.ObjectRef<FloatArray>
    val channelCount: Ref.IntRef
    /**
     * Holds the mono Resampler in mode 0 and the right-channel FloatArray buffer in mode 1.
     */
    val mixer: Ref.ObjectRef<Any?>
    val buffer: ByteBuffer
    val out: BufferedOutputStream
    /**
     * The LongRef passed to writeSamples in mode 0, and the ObjectRef holding the right Resampler
     * in mode 1.
     */
    val trackRef: Serializable

    // Mono: frame limit, frame counter, mix buffer, resampler and written-bytes counter
    constructor(
        maxFrames: Ref.LongRef,
        frameCountRef: Ref.LongRef,
        mixBuffers: Ref.ObjectRef<FloatArray>,
        channelCount: Ref.IntRef,
        mixer: Ref.ObjectRef<Any?>,
        buffer: ByteBuffer,
        out: BufferedOutputStream,
        trackRef: Ref.LongRef,
    ) {
        mode = 0
        this.maxFrames = maxFrames
        this.frameCountRef = frameCountRef
        this.mixBuffers = mixBuffers
        this.channelCount = channelCount
        this.mixer = mixer
        this.buffer = buffer
        this.out = out
        this.trackRef = trackRef
    }

    // Stereo: left and right buffers, left and right resamplers and written-bytes counter
    constructor(
        mixBuffers: Ref.ObjectRef<FloatArray>,
        mixer: Ref.ObjectRef<Any?>,
        channelCount: Ref.IntRef,
        frameCountRef: Ref.ObjectRef<Any?>,
        trackRef: Ref.ObjectRef<Any?>,
        buffer: ByteBuffer,
        out: BufferedOutputStream,
        maxFrames: Ref.LongRef,
    ) {
        mode = 1
        this.mixBuffers = mixBuffers
        this.mixer = mixer
        this.channelCount = channelCount
        this.frameCountRef = frameCountRef
        this.trackRef = trackRef
        this.buffer = buffer
        this.out = out
        this.maxFrames = maxFrames
    }

    override fun invoke(samples: FloatArray, batchCount: Int): Boolean {
        if (mode == 0) {
            val frames = frameCountRef as Ref.LongRef
            // Clips the batch to the remaining budget; for example, 1024 frames with 300 left
            // gives 300.
            val count = minOf(batchCount.toLong(), maxFrames.element - frames.element).toInt()
            // The buffer only grows, so it may be longer than count; for that reason process is
            // given count explicitly.
            if (mixBuffers.element.size < count) {
                mixBuffers.element = FloatArray(count)
            }
            val channelCount = channelCount.element
            if (channelCount == 1) {
                System.arraycopy(samples, 0, mixBuffers.element, 0, count)
            } else {
                for (frame in 0 until count) {
                    var sum = 0.0f
                    for (channel in 0 until channelCount) {
                        // Frames are interleaved, so a frame's channels sit next to each other,
                        // starting at frame times channelCount.
                        sum += samples[frame * channelCount + channel]
                    }
                    // Averaging keeps the mix in the source range; for example, 0.5 and -0.1 give
                    // 0.2.
                    mixBuffers.element[frame] = sum / channelCount
                }
            }
            val mixed = (mixer.element!! as Resampler).process(mixBuffers.element, count)
            writeSamples(buffer, out, trackRef as Ref.LongRef, mixed)
            frames.element += count
            return frames.element < maxFrames.element
        } else {
            // Only the left buffer's size is checked, but both buffers are reallocated together,
            // so they keep the same length.
            if (mixBuffers.element.size < batchCount) {
                mixBuffers.element = FloatArray(batchCount)
                mixer.element = FloatArray(batchCount)
            }
            for (frame in 0 until batchCount) {
                val channels = channelCount.element
                val index = frame * channels
                mixBuffers.element[frame] = samples[index]
                // A mono source copies channel 0 into both sides; channels after the second are
                // skipped.
                val other = if (channels <= 1) 0 else 1
                (mixer.element as FloatArray)[frame] = samples[index + other]
            }
            val leftMixed = ((frameCountRef as Ref.ObjectRef<*>).element!! as Resampler)
                .process(mixBuffers.element, batchCount)
            val rightMixed = ((trackRef as Ref.ObjectRef<*>).element!! as Resampler)
                .process(mixer.element as FloatArray, batchCount)
            StemDecoder.writeFrames(buffer, out, maxFrames, leftMixed, rightMixed)
            // No frame limit is applied in this mode.
            return true
        }
    }
}
