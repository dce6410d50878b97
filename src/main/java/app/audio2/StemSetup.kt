/*
 * A callback taking a source sample rate and channel count: it stores the count and puts two new
 * resamplers, from that rate to 44100, into the given refs.
 */
package app.audio2

import kotlin.jvm.internal.Ref

class StemSetup(
    private val channelsRef: Ref.IntRef,
    private val leftStemRef: Ref.ObjectRef<Resampler>,
    private val rightStemRef: Ref.ObjectRef<Resampler>,
) :
    (Int, Int) -> Unit {

    override fun invoke(sampleRate: Int, channels: Int): Unit {
        channelsRef.element = channels
        leftStemRef.element = Resampler(sampleRate, StemMixer.STEM_RATE)
        rightStemRef.element = Resampler(sampleRate, StemMixer.STEM_RATE)
    }
}
