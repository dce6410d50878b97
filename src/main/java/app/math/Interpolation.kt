/*
 * Shifts a value by min, scales it by range, then adds max.
 */
package app.math

object Interpolation {
    /**
     * For example, raw 5, min 1, range 2 and max 3 give 11.
     */
    @JvmStatic
    fun linearMap(
        raw: Float,
        min: Float,
        range: Float,
        max: Float
    ) = (raw - min) * range + max
}
