package com.bradania.bench.plot.render

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Number formatting that is exact and locale-independent.
 *
 * Coordinates are rounded half-even to a fixed precision and written in plain
 * decimal notation (never as `1.0E-4`).
 */
object Num {
    /** A coordinate, in points, to three decimals. */
    fun pt(v: Double): String = format(v, 3)

    /** A dimensionless value, to five decimals. */
    fun unit(v: Double): String = format(v, 5)

    private fun format(v: Double, decimals: Int): String {
        require(v.isFinite()) { "a coordinate is not a number" }
        // BigDecimal(v) keeps the double's exact binary value, so a tie is judged on that value,
        // not on its shortest decimal spelling.
        val scaled = BigDecimal(v)
            .setScale(decimals, RoundingMode.HALF_EVEN)
        // A value that rounds to zero prints as "0", never as "-0.000".
        if (scaled.signum() == 0) return "0"
        // Trailing zeros go, so 1.500 prints "1.5", and plain notation keeps 100 from printing as
        // "1E+2".
        return scaled.stripTrailingZeros().toPlainString()
    }
}
