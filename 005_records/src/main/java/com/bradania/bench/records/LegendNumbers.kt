package com.bradania.bench.records

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.min

/**
 * How numbers are written into a legend: rounded as decimal text, never in binary.
 */
object LegendNumbers {

    /** Extra digits carried before the final rounding. */
    private const val GUARD = 8

    /** The most significant digits a figure is worked to. */
    private const val MOST_DIGITS = 13

    /** Significant digits of a written P. */
    private const val P_DIGITS = 2

    /** The text written below the known range, and one for above it. */
    private const val BELOW = "< 0.0001"
    private const val ABOVE = "> 0.99"

    /** Below this, P is written in scientific notation. */
    private val SMALL_P = BigDecimal("0.0001")

    /**
     * Write P to two significant digits.
     */
    fun p(value: Double): String {
        require(value in 0.0..1.0) { "P is from 0 to 1: $value" }

        // Below the smallest normal double, P is written as the lower bound.
        if (value < java.lang.Double.MIN_NORMAL) return BELOW
        val rounded = significant(value, P_DIGITS)
        // A P of 0.995 or more rounds to 1.0 and is written as the upper bound.
        if (rounded >= BigDecimal.ONE) return ABOVE
        if (rounded >= SMALL_P) return rounded.toPlainString()
        // This is the count of digits before the point, minus one. For 0.000023, precision 2 and
        // scale 6 give −5, written 2.3 × 10⁻⁵.
        val exponent = rounded.precision() - rounded.scale() - 1
        return rounded.scaleByPowerOfTen(-exponent).toPlainString() + " × 10" + superscript(exponent)
    }

    /**
     * P as a statement: with an equal sign, or with the bound's own comparison.
     */
    fun pStatement(value: Double): String = when (val written = p(value)) {
        // The limits carry their own comparison, so no equal sign in front.
        BELOW, ABOVE -> "P $written"
        else -> "P = $written"
    }

    /** The statement, with the P kept out of a Markdown emphasis. */
    fun pMarkup(value: Double): String = "*P*" + pStatement(value).removePrefix("P")

    /**
     * Write the significance stars P is to be honoured with.
     */
    fun stars(p: Double): String {
        require(p in 0.0..1.0) { "P is from 0 to 1: $p" }
        // Ten significant digits first, so noise cannot slip a P under a bound: 0.049999999999
        // becomes 0.05000000000 and gets "ns".
        val value = decimal(p).round(MathContext(GUARD + P_DIGITS, RoundingMode.HALF_UP))
        return when {
            value < SMALL_P -> "****"
            value < BigDecimal("0.001") -> "***"
            value < BigDecimal("0.01") -> "**"
            value < BigDecimal("0.05") -> "*"
            else -> "ns"
        }
    }

    /**
     * Write a test statistic: two digits after the point, with no scientific notation.
     */
    fun statistic(value: Double): String = decimals(value, 2)

    /** Write a rank sum: one digit after the point, and without the unimpressive ".0". */
    fun rankSum(value: Double): String {
        val digits = decimal(value).setScale(1, RoundingMode.HALF_UP)
        // Whole values lose the ".0": 12.0 is written 12 and 120.0 is written 120, while 12.25 is
        // written 12.3.
        return signed(if (digits.stripTrailingZeros().scale() <= 0) digits.setScale(0) else digits)
    }

    /**
     * Write a correlation or an effect size, r, d or η².
     *
     * Shown to two digits after the point, and to more where those would round up to 1;
     * a magnitude of at least 1 gets none.
     */
    fun correlation(value: Double): String {
        val magnitude = decimal(value).abs()
        if (magnitude >= BigDecimal.ONE) return decimals(value, 0)
        // The fewest places, from 2 up, that keep the magnitude below 1: 0.996 needs three. When
        // none up to 13 do, it is written with none.
        val digits = (2..MOST_DIGITS).firstOrNull {
            guarded(magnitude, it) < BigDecimal.ONE
        } ?: 0
        return decimals(value, digits)
    }

    /** Write a figure to be a set number of digits after the point. */
    fun decimals(value: Double, decimals: Int): String = signed(guarded(decimal(value), decimals))

    /** Write a figure to need no more than its own digits: integers do not gain a decimal point. */
    fun plain(value: Double): String = signed(withoutNoise(value))

    /** How many (at least zero) digits a figure needs once its binary noise is gone. */
    fun decimalsOf(value: Double): Int = withoutNoise(value).scale().coerceAtLeast(0)

    /**
     * The digits behind the point for a table's figures: as many as the data has, at least one, but no more
     * than the largest of [sds] shows at three significant digits, or, without one, the largest of [centres]
     * at four. With neither, the data's own digits.
     */
    fun decimalsFor(
        ofData: Int,
        sds: Iterable<Double?>,
        centres: Iterable<Double?>,
    ): Int {
        /** The largest finite magnitude among [values], if it is above zero. */
        fun largest(values: Iterable<Double?>): Double? = values
            .filterNotNull()
            .filter { abs(it) <= Double.MAX_VALUE }
            .maxOfOrNull { abs(it) }
            ?.takeIf { it > 0.0 }

        val largestSd = largest(sds)
        val largestCentre = largest(centres)
        // A negative scale, as for 12345 at three digits, counts as zero. With data at 2 places
        // and a largest SD of 12.3, the table gets 1.
        val ofTable = largestSd?.let { significant(it, 3).scale() }
            ?: largestCentre?.let { significant(it, 4).scale() }
            ?: return ofData
        return minOf(ofData.coerceAtLeast(1), ofTable.coerceAtLeast(0))
    }

    /** The most digits behind the point among written [values]; text that is no number counts as none. */
    fun decimalsOf(values: Iterable<String>): Int =
        values.maxOfOrNull { strip(it).toBigDecimalOrNull()?.scale()?.coerceAtLeast(0) ?: 0 } ?: 0

    /** Write a figure read off a chart to three significant digits. */
    fun fitted(value: Double): String = signed(significant(value, 3))

    /**
     * Write an uncertainty read off a chart to two significant digits.
     */
    fun fittedError(value: Double): String = signed(significant(value, 2))

    private fun decimal(value: Double): BigDecimal {
        // NaN and both infinities are rejected here.
        require(abs(value) <= Double.MAX_VALUE) { "not a number to write: $value" }
        // Double.toString gives the shortest decimal that reads back as the same double, so 0.1 is
        // 0.1 and not its binary expansion.
        return BigDecimal(value.toString())
    }

    /**
     * The figure rounded half-up to [MOST_DIGITS] significant digits, which drops its binary noise,
     * with its trailing zeros removed.
     */
    private fun withoutNoise(value: Double): BigDecimal {
        // 0.30000000000000004 rounds to 0.3000000000000 and strips to 0.3.
        val exact = decimal(value).round(MathContext(MOST_DIGITS, RoundingMode.HALF_UP))
        if (exact.signum() == 0) return BigDecimal.ZERO
        // A negative scale (130 -> 1.3E+2) would write in scientific notation: keep it plain.
        val stripped = exact.stripTrailingZeros()
        return if (stripped.scale() < 0) stripped.setScale(0) else stripped
    }

    /**
     * Round half-up to [decimals] places, after carrying enough digits for the last to be known.
     */
    private fun guarded(value: BigDecimal, decimals: Int): BigDecimal {
        // At most [GUARD] extra places, and not past [MOST_DIGITS] significant digits unless [decimals] asks for them.
        val working = min(decimals + GUARD, maxOf(decimals, MOST_DIGITS - (value.precision() - value.scale())))
        return value.setScale(working, RoundingMode.HALF_UP).setScale(decimals, RoundingMode.HALF_UP)
    }

    /**
     * Round to [digits] significant digits, carrying [GUARD] digits for the last to be known.
     */
    private fun significant(value: Double, digits: Int): BigDecimal {
        val exact = decimal(value)
            .round(MathContext(digits + GUARD, RoundingMode.HALF_UP))
            .round(MathContext(digits, RoundingMode.HALF_UP))
        if (exact.signum() == 0) return BigDecimal.ZERO
        // Rounding leaves the precision at most [digits], so this only pads and never rounds
        // again: 3.0 at three digits becomes 3.00.
        return exact.setScale(exact.scale() + digits - exact.precision())
    }

    /**
     * A value rounded to zero has signum 0, so −0.001 at two places is written 0.00 without a
     * minus.
     */
    private fun signed(value: BigDecimal): String =
        if (value.signum() < 0) "−" + value.negate().toPlainString() else value.toPlainString()

    private fun superscript(number: Int): String {
        val digits = "⁰¹²³⁴⁵⁶⁷⁸⁹"
        return number.toString().map { if (it == '-') '⁻' else digits[it - '0'] }.joinToString("")
    }

}
