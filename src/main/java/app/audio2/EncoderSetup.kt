/*
 * Invoked with the source rate and channel count, it fills the shared refs and creates the output
 * encoder: an AacEncoder in mode 0 and a WavWriter in any other mode, both with at most two
 * channels.
 */
package app.audio2

import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong

// Called once the source rate and channel count are known; mode 0 sets up the AAC encoder,
// mode 1 the WAV writer
class EncoderSetup(
    val channelsRef: Ref.IntRef, val outChannels: Ref.IntRef,
    val resamplers: Ref.ObjectRef<List<Resampler>?>,
    val maxFrames: Long, val frameCountRef: Ref.LongRef,
    val frameCount: Double, val encoderRef: Ref.ObjectRef<Any?>,
    val outputPath: String, val mode: Int
) : (Int, Int) -> Unit {
    override fun invoke(sourceRate: Int, channels: Int) {
        if (mode == 0) {
            channelsRef.element = channels
            outChannels.element = minOf(channels, 2)
            // Supported rates pass through unchanged. Other rates map to 44100 if they are at most
            // 48000 and to 48000 if higher, so 96000 becomes 48000.
            val outputRate = if (sourceRate in AudioExporter.SUPPORTED_SAMPLE_RATES) {
                sourceRate
            } else if (sourceRate <= 48000) {
                44100
            } else {
                48000
            }
            if (outputRate != sourceRate) {
                // One resampler per output channel, created only when the rate changes, so
                // resamplers stays null otherwise.
                resamplers.element = List(outChannels.element) { Resampler(sourceRate, outputRate) }
            }
            if (maxFrames != Long.MAX_VALUE) {
                // The limit is frameCount times the source rate, so it counts source frames before
                // resampling.
                frameCountRef.element = (frameCount * sourceRate).roundToLong()
            }
            encoderRef.element = AacEncoder(
                outputPath, outputRate, outChannels.element
            )
        } else {
            channelsRef.element = channels
            outChannels.element = minOf(channels, 2)
            // WAV keeps any rate up to 48000 and lowers only higher ones.
            val outputRate = minOf(sourceRate, 48000)
            if (outputRate != sourceRate) {
                resamplers.element = List(outChannels.element) { Resampler(sourceRate, outputRate) }
            }
            if (maxFrames != Long.MAX_VALUE) {
                frameCountRef.element = (frameCount * sourceRate).roundToLong()
            }
            encoderRef.element = WavWriter(outputPath, outputRate, outChannels.element)
        }
    }
}
