/*
 * Clamps doubles and ints into a closed range using Kotlin's coerceIn.
 */
package app.mathutil

object MathUtils {
    fun clampDouble(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)

    fun clampInt(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}
