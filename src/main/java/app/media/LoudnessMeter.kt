package app.media

import kotlin.math.sqrt

/**
 * Measures a whole mix: the mean square of its 100 ms blocks that are louder than -50 dBFS, and
 * the gain that brings that level to [TARGET_RMS], between 0.1 and 4.
 */
class LoudnessMeter {
    private var blockSum = 0.0
    private var blockFrames = 0
    private var gatedSum = 0.0
    private var gatedBlocks = 0

    /** Adds [frames] interleaved stereo frames of [buffer]. */
    fun process(buffer: FloatArray, frames: Int) {
        for (frame in 0 until frames) {
            val left = buffer[frame * 2]
            val right = buffer[frame * 2 + 1]
            blockSum += (left * left + right * right) / 2.0
            if (++blockFrames == BLOCK_FRAMES) {
                val meanSquare = blockSum / BLOCK_FRAMES
                if (meanSquare > GATE) {
                    gatedSum += meanSquare
                    gatedBlocks++
                }
                blockSum = 0.0
                blockFrames = 0
            }
        }
    }

    /** 1 when nothing passed the gate. */
    val loudnessGain: Float
        get() {
            if (gatedBlocks == 0) return 1f
            val rms = sqrt(gatedSum / gatedBlocks)
            return (TARGET_RMS / rms).toFloat().coerceIn(0.1f, 4f)
        }

    companion object {
        const val BLOCK_FRAMES = 4800
        /** -50 dBFS as a mean square. */
        const val GATE = 1e-5
        const val TARGET_RMS = 0.15
    }
}
