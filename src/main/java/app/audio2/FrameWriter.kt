/*
 * Handles one batch of interleaved frames through shared refs. Both modes clip the batch to the
 * frame budget, split it into one new array per output channel and resample each channel when a
 * resampler list exists. They then advance the frame counter and return false once the budget is
 * spent. The modes differ only in where the channels go: AudioExporter.queueSamples in mode 0, a
 * WavWriter in mode 1.
 */
package app.audio2

import kotlin.jvm.internal.Ref

// Splits an interleaved batch into one buffer per output channel, resamples them when needed
// and hands them on: mode 0 through AudioExporter.queueSamples, mode 1 to the WAV writer
class FrameWriter : (FloatArray, Int) -> Boolean {
    val mode: Int
    val maxFrames: Ref.LongRef
    val frameCountRef: Ref.LongRef
    val channelCount: Ref.IntRef
    val resamplers: Ref.ObjectRef<List<Resampler>?>
    val sourceChannels: Ref.IntRef
    val encoderRef: Ref.ObjectRef<Any?>

    constructor(
        maxFrames: Ref.LongRef,
        frameCountRef: Ref.LongRef,
        channelCount: Ref.IntRef,
        resamplers: Ref.ObjectRef<List<Resampler>?>,
        sourceChannels: Ref.IntRef,
        encoderRef: Ref.ObjectRef<Any?>,
    ) {
        mode = 0
        this.maxFrames = maxFrames
        this.frameCountRef = frameCountRef
        this.channelCount = channelCount
        this.resamplers = resamplers
        this.sourceChannels = sourceChannels
        this.encoderRef = encoderRef
    }

    /**
     * Takes the same fields as the mode 0 constructor, with only encoderRef and sourceChannels in
     * swapped positions, so the argument order decides which mode is built.
     */
    constructor(
        maxFrames: Ref.LongRef,
        frameCountRef: Ref.LongRef,
        channelCount: Ref.IntRef,
        resamplers: Ref.ObjectRef<List<Resampler>?>,
        encoderRef: Ref.ObjectRef<Any?>,
        sourceChannels: Ref.IntRef,
    ) {
        mode = 1
        this.maxFrames = maxFrames
        this.frameCountRef = frameCountRef
        this.channelCount = channelCount
        this.resamplers = resamplers
        this.encoderRef = encoderRef
        this.sourceChannels = sourceChannels
    }

    override fun invoke(samples: FloatArray, batchCount: Int): Boolean {
        if (mode == 0) {
            // Clips the batch to what the budget still allows; for example, 4096 frames with 1000
            // left gives 1000.
            val count = minOf(batchCount.toLong(), maxFrames.element - frameCountRef.element).toInt()
            val channels = channelCount.element
            val channelBuffers = List(channels) { FloatArray(count) }

            // Split the interleaved batch into one buffer per channel
            for (i in 0 until count) {
                for (ch in 0 until channels) {
                    // The stride is the source channel count, but only the first channelCount
                    // channels are read, so extra source channels are skipped; for example, 6
                    // source and 2 output channels read 6i and 6i+1.
                    channelBuffers[ch][i] = samples[sourceChannels.element * i + ch]
                }
            }

            // Resample channel by channel
            val resamplerList = resamplers.element
            // A null list means the rate is kept; otherwise the list needs one resampler for each
            // output channel index.
            val finalChannels = if (resamplerList != null) {
                channelBuffers.mapIndexed { chIndex, channelData ->
                    resamplerList[chIndex].process(channelData, channelData.size)
                }
            } else channelBuffers

            // Receives the channel-count and encoder refs themselves, not their current values.
            AudioExporter.queueSamples(channelCount, encoderRef, finalChannels)
            frameCountRef.element += count
            return frameCountRef.element < maxFrames.element
        } else {
            val count = minOf(batchCount.toLong(), maxFrames.element - frameCountRef.element).toInt()
            val channels = channelCount.element
            val channelBuffers = List(channels) { FloatArray(count) }

            // Split the interleaved batch into one buffer per channel
            for (i in 0 until count) {
                for (ch in 0 until channels) {
                    channelBuffers[ch][i] = samples[sourceChannels.element * i + ch]
                }
            }

            val resamplerList = resamplers.element
            // Requires encoderRef to hold a WavWriter before the first batch; otherwise this line
            // throws.
            val writer = encoderRef.element!! as WavWriter

            // Resample channel by channel
            val finalChannels = if (resamplerList != null) {
                channelBuffers.mapIndexed { chIndex, channelData ->
                    resamplerList[chIndex].process(channelData, channelData.size)
                }
            } else channelBuffers

            writer.writeSamples(finalChannels)
            frameCountRef.element += count
            // Returning false tells the caller the frame budget is reached.
            return frameCountRef.element < maxFrames.element
        }
    }
}
