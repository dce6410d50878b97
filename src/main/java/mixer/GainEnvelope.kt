package mixer

import kotlin.math.sqrt

/**
 * Levels one track: follows its short-term RMS (fast attack, slow release) and returns the gain
 * that brings it toward [TARGET_RMS], between 0.25 and 4. Near-silence is left alone.
 */
class GainEnvelope {
    private var meanSquare = 0f

    fun gainFor(left: Float, right: Float): Float {
        val power = (left * left + right * right) / 2
        val rate = if (power > meanSquare) ATTACK else RELEASE
        meanSquare += (power - meanSquare) * rate
        val rms = sqrt(meanSquare)
        if (rms < SILENCE) return 1f
        return (TARGET_RMS / rms).coerceIn(0.25f, 4f)
    }

    companion object {
        const val TARGET_RMS = 0.1f
        const val SILENCE = 0.001f
        const val ATTACK = 0.002f
        const val RELEASE = 0.0002f
    }
}
