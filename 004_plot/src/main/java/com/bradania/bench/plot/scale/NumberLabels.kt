package com.bradania.bench.plot.scale

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Axis label formatting: plain decimals where they stay readable (`5500`, `0.1`) and, beyond
 * that, a shared power of ten per axis (`0.5 × 10⁸`).
 */
internal object NumberLabels {
    private const val MINUS = '−'

    /**
     * [step] is the tick spacing; it sets the number of decimals shown so adjacent ticks stay
     * distinguishable.
     */
    fun linear(values: List<BigDecimal>, step: BigDecimal): List<String> {
        // maxOf throws on an empty list, so at least one value is required.
        val largest = values.maxOf { it.abs() }
        // Drop the step's trailing zeros so they don't add decimals.
        val plainStep = step.stripTrailingZeros()
        // Scientific notation offsets all values by one shared exponent, chosen from the largest
        // absolute value rather than per tick.
        val exponent = if (largest.signum() == 0) 0 else largest.precision() - largest.scale() - 1
        // Exponents −3 to 5 stay plain: 5500 gives 3, while 0.0005 gives −4 and goes scientific.
        // Decimals follow the step, so 0.50 gives one place and 1E+3 gives none.
        if (exponent < 6 && exponent > -4) return values.map { decimal(it, plainStep.scale().coerceAtLeast(0)) }
        // For example, step 5E+7 with exponent 8 gives mantissa step 0.5, so labels get one
        // decimal, as in 0.5 × 10⁸.
        val mantissaStep = plainStep.scaleByPowerOfTen(-exponent).stripTrailingZeros()
        val decimals = mantissaStep.scale().coerceAtLeast(0)
        return values.map { v ->
            if (v.signum() == 0) "0" else "${decimal(v.scaleByPowerOfTen(-exponent), decimals)} × 10${superscript(exponent)}"
        }
    }

    /**
     * Log-axis ticks are rendered as plain decimals when all of them lie between 0.001 and 10000
     * with at most [MAX_PLAIN_DECIMALS] places, and otherwise as `a × baseᵉ`.
     */
    fun log(values: List<BigDecimal>, base: Int): List<String> {
        // Decided for the whole list, so one axis never mixes plain and power labels.
        val plain = values.all {
            it >= BigDecimal("0.001") && it <= BigDecimal("10000") &&
                it.stripTrailingZeros().scale() <= MAX_PLAIN_DECIMALS
        }
        return values.map { v ->
            if (plain) {
                decimal(v, v.stripTrailingZeros().scale().coerceAtLeast(0))
            } else {
                var exp = 0
                var mantissa = v
                val b = BigDecimal(base)
                // Brings the mantissa into [1, base); v must be positive or the second loop never
                // ends. For example, 2048 in base 2 gives 1 and 11, shown as 2¹¹.
                while (mantissa >= b) { mantissa = mantissa.divide(b); exp++ }
                while (mantissa < BigDecimal.ONE) { mantissa = mantissa.multiply(b); exp-- }
                val tenPart = "$base${superscript(exp)}"
                if (mantissa.compareTo(BigDecimal.ONE) == 0) tenPart
                else "${decimal(mantissa, mantissa.stripTrailingZeros().scale().coerceAtLeast(0))} × $tenPart"
            }
        }
    }

    /** A plain (non-scientific) rendering with [decimals] places, `−`-signed. */
    private fun decimal(v: BigDecimal, decimals: Int): String {
        val plain = v.abs().setScale(decimals, RoundingMode.HALF_UP).toPlainString()
        // A negative value that rounds to zero is plain 0.
        val zero = plain.all { it == '0' || it == '.' }
        return if (v.signum() < 0 && !zero) "$MINUS$plain" else plain
    }

    /**
     * For example, −12 becomes ⁻¹².
     */
    private fun superscript(n: Int): String =
        (if (n < 0) "⁻" else "") +
            abs(n).toString().map { SUPERSCRIPT_DIGITS[it - '0'] }.joinToString("")

    private const val MAX_PLAIN_DECIMALS = 4
    private const val SUPERSCRIPT_DIGITS = "⁰¹²³⁴⁵⁶⁷⁸⁹"
}
