package mixer

/**
 * State of the look-ahead peak limiter in renderMixToFile: a ring of the last [lookaheadSize]
 * frames with the gain each needs, and a deque of the minimum gain over that window.
 */
class PeakLimiter {
    /** The highest sample magnitude let through, about -1 dBFS. */
    val threshold = 0.891f
    /** 5 ms at 48 kHz. */
    val lookaheadSize = 240
    val lookaheadL = FloatArray(lookaheadSize + 1)
    val lookaheadR = FloatArray(lookaheadSize + 1)
    val lookaheadGains = FloatArray(lookaheadSize + 1)
    var lookaheadWrite = 0
    val dequeIndices = LongArray(lookaheadSize + 1)
    val dequeValues = FloatArray(lookaheadSize + 1)
    var dequeRead = 0
    var dequeSize = 0
    var processed = 0L
    var outputGain = 1f
    /** The share of the way to a lower gain taken per frame. */
    val attack = 0.1f
    /** The share of the way back to unity taken per frame, about 100 ms. */
    val release = 0.0002f
}
