package app.util

object MathFunctions {
    /** The greatest common divisor of two positive numbers. */
    fun gcd(a: Int, b: Int): Int {
        var x = a
        var y = b
        while (y != 0) {
            val rest = x % y
            x = y
            y = rest
        }
        return x
    }

    /** The zeroth-order modified Bessel function of the first kind, summed until the terms vanish. */
    fun besselI0(x: Double): Double {
        var sum = 1.0
        var term = 1.0
        val quarterSquare = x * x / 4
        var k = 1
        while (term > sum * 1e-17) {
            term *= quarterSquare / (k.toDouble() * k)
            sum += term
            k++
        }
        return sum
    }
}
