/*
 * Invoked with the source rate and channel count, it creates a resampler from that rate to 16000
 * Hz, records the channel count and, when maxFrames is bounded, sets the frame limit.
 */
package app.audio2

import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong

// Called once the source rate and channel count are known
class EncoderConfigurer(
    val ref: Ref.ObjectRef<Any?>,
    val channelsRef: Ref.IntRef,
    val maxFrames: Long,
    val frameCountRef: Ref.LongRef,
    val sampleRate: Double
) : (Int, Int) -> Unit {
    override fun invoke(sourceRate: Int, channels: Int) {
        ref.element = Resampler(sourceRate, 16000)
        channelsRef.element = channels
        if (maxFrames != Long.MAX_VALUE) {
            // sampleRate times sourceRate, rounded; for example, 2.5 × 44100 gives 110250.
            frameCountRef.element = (sampleRate * sourceRate).roundToLong()
        }
    }
}
