package mixer

import app.media.AudioSampleReader
import kotlin.math.pow

/** One source of the mix, read in order and added to the 48 kHz stereo mix from [startFrame] on. */
class MixTrack(
    val reader: AudioSampleReader,
    val startFrame: Long,
    val gainDb: Float,
    val envelope: GainEnvelope?,
) {
    private val gain = 10.0.pow(gainDb / 20.0).toFloat()
    private var block = FloatArray(0)

    /** Adds this track's frames for mix frames [position] until position + frames into the interleaved [mix]. */
    fun mixInto(mix: FloatArray, position: Long, frames: Int) {
        // Mix frames before the track starts stay as they are.
        val skip = (startFrame - position).coerceIn(0, frames.toLong()).toInt()
        val wanted = frames - skip
        if (wanted <= 0) return
        if (block.size < wanted * 2) block = FloatArray(wanted * 2)
        val read = reader.read(block, wanted)
        for (frame in 0 until read) {
            var left = block[frame * 2] * gain
            var right = block[frame * 2 + 1] * gain
            if (envelope != null) {
                val level = envelope.gainFor(left, right)
                left *= level
                right *= level
            }
            mix[(skip + frame) * 2] += left
            mix[(skip + frame) * 2 + 1] += right
        }
    }
}
