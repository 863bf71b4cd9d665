package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scale.Strict
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

/** A Gaussian kernel density estimate: Silverman's rule-of-thumb bandwidth
 *  (`0.9 · min(σ, IQR/1.34) · n^-0.2`), falling back to σ when that is 0, then to |x[0]|,
 *  then to 1. */
class Kde(private val values: DoubleArray) {
    val bandwidth: Double = bandwidth(values)

    /** The density at [at]. */
    fun density(at: Double): Double {
        var sum = 0.0
        for (v in values) {
            val z = (at - v) / bandwidth
            sum += Strict.exp(-0.5 * z * z)
        }
        return sum / (values.size * bandwidth * SQRT_2PI)
    }

    companion object {
        private val SQRT_2PI = sqrt(2.0 * PI)

        /** Silverman's rule-of-thumb bandwidth for [x]. */
        fun bandwidth(x: DoubleArray): Double {
            require(x.size >= 2) { "a density needs at least 2 values" }
            val mean = x.sum() / x.size
            // Sample variance (n - 1); the size check keeps this divisor non-zero.
            val variance = x.fold(0.0) { acc, v -> acc + (v - mean) * (v - mean) } / (x.size - 1)
            val sd = sqrt(variance)
            val sorted = x.sortedArray()
            val iqr = quantile(sorted, 0.75) - quantile(sorted, 0.25)
            var scale = min(sd, iqr / 1.34)
            // A zero IQR alone does not mean a zero spread.
            if (scale == 0.0) scale = sd
            // All values are equal, so sd is 0; scale on their magnitude instead.
            if (scale == 0.0) scale = abs(x[0])
            if (scale == 0.0) scale = 1.0
            return 0.9 * scale * Strict.pow(x.size.toDouble(), -0.2)
        }

        /** The linear-interpolation quantile of an already-sorted [sorted]. */
        private fun quantile(sorted: DoubleArray, p: Double): Double {
            val h = (sorted.size - 1) * p
            val i = floor(h).toInt()
            // At p = 1, i is the last index, with no next value to interpolate to. E.g. [1, 2, 3,
            // 4] at 0.25: h = 0.75, giving 1.75.
            return if (i + 1 >= sorted.size) sorted.last() else sorted[i] + (h - i) * (sorted[i + 1] - sorted[i])
        }
    }
}
