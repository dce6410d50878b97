package app.audio2

import app.util.MathFunctions
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Resamples one channel as a stream with a windowed-sinc polyphase filter. Call process for each
 * input batch and flush once at the end; any call after flush throws.
 */
class Resampler(inputRate: Int, outputRate: Int) {
	private val passThrough: Boolean
	private val outRate: Long
	private val inRate: Long
	private val cutoff: Double
	private val halfWidth: Int
	private val tapCount: Int
	private val filterTable: FloatArray
	private var history: FloatArray
	private var historyStart: Long
	private var historyLength: Int
	private var inputFrames = 0L
	private var outputFrames = 0L
	private var ended = false
	
	init {
		if (inputRate <= 0 || outputRate <= 0) throw IllegalArgumentException("Sample rates must be positive.")
		passThrough = inputRate == outputRate
		val rateGcd = MathFunctions.gcd(inputRate, outputRate)
		// Reducing by the GCD keeps positions as exact ratios, e.g. 44,100 to 48,000 gives inRate
		// 147 and outRate 160.
		outRate = (outputRate / rateGcd).toLong()
		inRate = (inputRate / rateGcd).toLong()
		// Downsampling lowers the cutoff to the output's band; 0.94 leaves a margin. E.g. 48,000
		// to 44,100 gives 0.91875 × 0.94 ≈ 0.864, and upsampling gives 0.94.
		cutoff = Math.min(1.0, outputRate.toDouble() / inputRate) * 0.94
		// A lower cutoff widens the filter, e.g. cutoff 0.94 gives halfWidth 22 and 44 taps.
		halfWidth = ceil(20.0 / cutoff).toInt()
		tapCount = halfWidth * 2
		// At most 4,096 phases are stored; larger outRate values are mapped onto this table when
		// producing output.
		val phaseCount = if (outRate <= 4096) outRate.toInt() else 4096
		
		// The interpolation table stores each output phase's taps in adjoining slots. Each filter
		// shape pairs a Kaiser window, which smoothly tapers the filter's ends and keeps the length
		// finite, with a sinc function, which shapes the filter's passband. Every shape is then
		// scaled to unit sum for unity gain, so flat sources keep their amplitude.
		filterTable = if (passThrough) {
			FloatArray(0)
		} else {
			FloatArray(phaseCount * tapCount).also { table ->
				// Get the shape factor for the Kaiser window.
				val kaiserAlpha = 8.0
				// Dividing by the zeroth-order Bessel function at the window's center scales the
				// window to 1.0 there.
				val kaiserScale = MathFunctions.besselI0(kaiserAlpha)
				for (phaseIndex in 0 until phaseCount) {
					val phase = phaseIndex.toDouble() / phaseCount
					val taps = DoubleArray(tapCount)
					// The sum of this phase's taps, for scaling the phase to unity gain.
					var sum = 0.0
					for (tapIndex in 0 until tapCount) {
						// Centered position of this tap's input sample relative to the output position.
						val distance = (tapIndex - halfWidth + 1) - phase
						// Fraction of the Kaiser window's half width at this position, from −1 at the
						// left edge through 0 at the center to 1 at the right edge.
						val windowFraction = distance / halfWidth
						val window = if (abs(windowFraction) >= 1.0) 0.0
							else MathFunctions.besselI0(kaiserAlpha * sqrt(1 - windowFraction * windowFraction)) / kaiserScale
						val sincArgument = Math.PI * cutoff * distance
						val sinc = if (abs(sincArgument) < 1.0E-12) 1.0 else sin(sincArgument) / sincArgument
						// The sinc filter scaled by the window, with the cutoff providing the gain
						// compensation that restores the interpolation's passband amplitude.
						taps[tapIndex] = cutoff * sinc * window
						sum += taps[tapIndex]
					}
					// Dividing each tap by the sum makes the phase have a total weight of 1.0, keeping
					// a steady or constant source level.
					for (tapIndex in 0 until tapCount) table[phaseIndex * tapCount + tapIndex] = (taps[tapIndex] / sum).toFloat()
				}
			}
		}
		// Preset the buffer to hold halfWidth leading zeros before any real input, so the first taps
		// centered at frame zero have frames to their left.
		history = FloatArray(tapCount + 4096)
		historyLength = halfWidth
		// historyStart is the absolute input frame index held in history[0].
		historyStart = -(halfWidth).toLong()
	}
	
	/** Appends this many frames from the input array to the history buffer, growing it if necessary. */
	private fun appendHistory(samples: FloatArray, frameCount: Int) {
		if (historyLength + frameCount > history.size) history = history.copyOf(maxOf(history.size * 2, historyLength + frameCount))
		System.arraycopy(samples, 0, history, historyLength, frameCount)
		historyLength += frameCount
	}
	
	/** Appends the input to the history buffer and returns all output frames that the history can support. */
	fun process(samples: FloatArray, frameCount: Int): FloatArray {
		if (ended) throw IllegalStateException("The stream has ended.")
		if (passThrough) {
			inputFrames += frameCount
			// Equal rates skip filtering and history; the copy holds just the first frameCount
			// samples.
			return samples.copyOf(frameCount)
		}
		appendHistory(samples, frameCount)
		inputFrames += frameCount
		
		// Find the first output frame whose rightmost filter tap lies past the input seen so far.
		var producible = outputFrames
		// E.g. with inRate 147, outRate 160 and halfWidth 22, output frame 160 needs input frame
		// 169, so inputFrames must reach 170.
		while (producible * inRate / outRate + halfWidth < inputFrames) producible++
		val neededFrames = (producible - outputFrames).toInt()
		val output = FloatArray(neededFrames)
		for (frameIndex in 0 until neededFrames) {
			// Find this output frame's exact rational input position, scaling the phase down when
			// there are more phases than the table holds.
			val outputIndex = outputFrames + frameIndex
			val inputPosition = outputIndex * inRate
			val inputIndex = inputPosition / outRate
			val remainder = inputPosition % outRate
			val phaseIndex = if (outRate <= 4096) remainder.toInt() else (remainder * 4096 / outRate).toInt()
			// Index in history of the leftmost tap; the trim below keeps this at zero or above for
			// the next call.
			val start = (inputIndex - halfWidth + 1 - historyStart).toInt()
			val phaseOffset = phaseIndex * tapCount
			var sample = 0f
			for (tapIndex in 0 until tapCount) sample += filterTable[phaseOffset + tapIndex] * history[start + tapIndex]
			output[frameIndex] = sample
		}
		outputFrames = producible
		// Remove all history frames before the first one that can still feed a future output frame.
		val keepFrom = (producible * inRate / outRate - halfWidth + 1 - historyStart).toInt()
		if (keepFrom > 0) {
			System.arraycopy(history, keepFrom, history, 0, historyLength - keepFrom)
			historyLength -= keepFrom
			historyStart += keepFrom
		}
		return output
	}
	
	/** Ends the stream and returns the output frames that remain after the final input frame. */
	fun flush(): FloatArray {
		if (ended) throw IllegalStateException("The stream has ended.")
		// Set first so a second flush or a later process call throws.
		ended = true
		if (passThrough) return FloatArray(0)
		// Pad the history with zeros so the last output frames have frames to their right.
		appendHistory(FloatArray(halfWidth + 1), halfWidth + 1)
		// Total output is ceil(inputFrames × outRate / inRate) minus frames already returned, e.g.
		// 1,000 input frames at 147 to 160 give 1,089 in all.
		val neededFrames = maxOf(0L, (inputFrames * outRate + inRate - 1) / inRate - outputFrames).toInt()
		val output = FloatArray(neededFrames)
		for (frameIndex in 0 until neededFrames) {
			// Find this output frame's exact rational input position, scaling the phase down when
			// there are more phases than the table holds.
			val outputIndex = outputFrames + frameIndex
			val inputPosition = outputIndex * inRate
			val inputIndex = inputPosition / outRate
			val remainder = inputPosition % outRate
			val phaseIndex = if (outRate <= 4096) remainder.toInt() else (remainder * 4096 / outRate).toInt()
			val start = (inputIndex - halfWidth + 1 - historyStart).toInt()
			val phaseOffset = phaseIndex * tapCount
			var sample = 0f
			for (tapIndex in 0 until tapCount) sample += filterTable[phaseOffset + tapIndex] * history[start + tapIndex]
			output[frameIndex] = sample
		}
		outputFrames += neededFrames
		return output
	}
}
