package synth

import app.math.Interpolation
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Stateful engine for synth partials
 */
class SynthEngine(val sampleRate: Double) {
    /**
     * Slots 0-31 hold sustained partials from setPartials; strikePartial only uses 32-127.
     */
    val partials = Array(128) { AudioChannel().apply { decay = 1.0f } }
    var phase = 0.0
    /**
     * One extra entry keeps index v + 1 valid when v is 4095, since phase stays in [0, 1).
     */
    val sineTable = FloatArray(4097) { sin(it * 2.0 * PI / 4096).toFloat() }

    /**
     * Fraction of the remaining gap closed per sample; at 44100 Hz this is 1 - exp(-1/1102.5),
     * about 0.0009.
     */
    val gainSmoothing = (1.0 - exp(-1.0 / (sampleRate * 0.025))).toFloat()  // 25ms ramp
    val pitchSmoothing = 1.0 - exp(-1.0 / (sampleRate * 0.012))             // 12ms ramp
    /**
     * Keeps partials below Nyquist. A step of frequency * dt stays under 0.45, so one subtraction
     * always wraps the phase.
     */
    val maxFrequency = sampleRate * 0.45
    val masterGain = 0.9f

    fun render(fs:FloatArray)
    {
        // Blocks are fixed at 512 samples; fs must hold at least that many.
        fs.fill(0.0f, 0,512)
        val dt = 1.0 / sampleRate    // seconds per sample
        for(a in partials)
        {
            if(!a.active) continue
            var delay = a.delay
            if(delay>=512) {delay-=512; a.delay = delay; continue} // still waiting past this block
            if(delay>0) {a.delay=0} // start part-way into this block
            else {delay=0}
            while(delay<512) { // render a partial
                if (a.ramping) { // slew gain & frequency
                    a.amplitude += (a.targetAmplitude - a.amplitude) * gainSmoothing
                    a.frequency += (a.targetFrequency - a.frequency) * pitchSmoothing
                } else {
                    // attack: step up while holdCount > 0, then decay
                    val holdCount=a.holdCount
                    if (holdCount>0) { a.amplitude += a.amplitudeStep; a.holdCount = holdCount-1 }
                    else { a.amplitude *= a.decay }
                }
                val r = a.phase * 4096.0
                val v = r.toInt()
                fs[delay] += a.amplitude * Interpolation.linearMap(sineTable[v + 1], sineTable[v], (r - v).toFloat(), sineTable[v])
                val newPhase = a.phase + a.frequency * dt
                if(newPhase>=1.0) {a.phase=newPhase-1.0} // wrap the phase
                else{a.phase=newPhase}
                ++delay
            }
            // determine if the partial has stopped
            val stopped = if (a.ramping) {a.targetAmplitude == 0f && a.amplitude < 0.00001f }
            else { a.holdCount == 0 && a.amplitude < 0.00001f }
            // Inactive slots are skipped by render and may be reused by setPartials and
            // strikePartial.
            if(stopped) { a.active = false } // free the partial for reuse
        }
        for (i in 0 until 512) { // soft-saturate peaks above 0.8
            var v = fs[i] * masterGain
            val av = abs(v)
            // Above 0.8, magnitudes are squeezed toward 1.0: 1.0 becomes 0.8 + 0.2 * tanh(1),
            // about 0.952.
            if (av > 0.8f) v = (0.8f + 0.2f * tanh(((av - 0.8f) / 0.2f).toDouble()).toFloat()) * if (v < 0f) -1f else 1f
            fs[i] = v
        }
    }

    fun setPartials(frequencies: DoubleArray, amplitudes: DoubleArray) {
        for (i in 0 until 32) {
            val a = partials[i]
            val freq = if (i < frequencies.size) frequencies[i] else 0.0
            val amp = if (i < amplitudes.size) amplitudes[i].toFloat() else 0f
            // Empty arrays fade out all 32 sustained partials.
            if (!(freq > 0 && freq < maxFrequency && amp > 0f)) {
                a.targetAmplitude = 0f // fade out gracefully
                continue
            }
            if (!a.active) {  // new partial: ramp toward the target
                a.reset(); a.active = true; a.ramping = true; a.frequency = freq
                phase = (phase + 0.6180339887) % 1.0; a.phase = phase
            }
            a.targetFrequency = freq; a.targetAmplitude = amp
        }
    }

    fun fadeOut(secs: Double) {
        // Time constant is secs/3, floored at 5 ms: secs 0.03 gives 0.01 s, 441 samples at 44100
        // Hz.
        val decay = exp(-1.0 / (max(0.005, secs / 3) * sampleRate)).toFloat() // decays to e^-3 over secs
        for (a in partials) {
            if (!a.active) continue
            if (a.ramping) a.targetAmplitude = 0f
            else if (a.delay > 0) {a.active = false} // not started yet, so stop it immediately
            else { a.holdCount=0; a.decay = min(a.decay, decay)}
        }
    }

    /** starts a partial with given parameters, stealing the quietest partial slot if needed */
    fun strikePartial(
        freq: Double, amplitude: Float, holdSeconds: Double,
        releaseSeconds: Double, delaySeconds: Double
    ) {
        if (freq <= 0 || freq >= maxFrequency || amplitude <= 0f) return
        // Searching from 32 keeps struck partials out of the sustained slots.
        var newIndex = 32
        var partialLevel = Float.MAX_VALUE // level of the quietest active partial so far
        var skipActive = 32
        while (true) {
            if (newIndex >= partials.size) { newIndex = -1; break }
            val a = partials[newIndex]
            if (!a.active) break  // a free slot beats any lower amplitude
            if (a.amplitude < partialLevel) { skipActive = newIndex; partialLevel = a.amplitude }
            newIndex++
        }
        val a = partials[if (newIndex >= 0) newIndex else skipActive]
        a.reset()
        a.active = true
        a.frequency = freq
        a.targetFrequency = freq
        phase = (phase + 0.6180339887) % 1.0  // golden-ratio spacing disperses partial phases
        a.phase = phase
        a.delay = max(0, (delaySeconds * sampleRate).toInt())
        // At least one step avoids dividing by zero below; 0.01 s gives 441 steps reaching
        // amplitude.
        a.holdCount = max(1, (holdSeconds * sampleRate).toInt())
        a.amplitudeStep = amplitude / a.holdCount
        a.decay = exp(-1.0 / (max(0.005, releaseSeconds) * sampleRate)).toFloat()
    }
}
