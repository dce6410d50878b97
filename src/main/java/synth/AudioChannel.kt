package synth

/**
 * One partial of [SynthEngine]: a sine that either slews toward its targets (ramping, for
 * sustained partials) or steps up for holdCount samples and then decays (struck partials).
 */
class AudioChannel {
    var active = false
    var ramping = false
    /** Samples to wait before sounding. */
    var delay = 0
    var frequency = 0.0
    var targetFrequency = 0.0
    var amplitude = 0f
    var targetAmplitude = 0f
    var holdCount = 0
    var amplitudeStep = 0f
    /** Factor applied to the amplitude per sample once the hold is over. */
    var decay = 1f
    /** In cycles, 0 until 1. */
    var phase = 0.0

    /** Leaves the partial silent and still. */
    fun reset() {
        active = false
        ramping = false
        delay = 0
        frequency = 0.0
        targetFrequency = 0.0
        amplitude = 0f
        targetAmplitude = 0f
        holdCount = 0
        amplitudeStep = 0f
        decay = 1f
        phase = 0.0
    }
}
