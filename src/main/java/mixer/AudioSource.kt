package mixer

/** One source of a mix: a file placed at [startSec], at [gainDb], and levelled when [loudnessNormalize]. */
class AudioSource(
    val path: String,
    val startSec: Double,
    val gainDb: Float,
    val loudnessNormalize: Boolean,
)
