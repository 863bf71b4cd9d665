package com.bradania.bench.stats

import kotlin.math.abs
import kotlin.math.expm1
import kotlin.math.ln1p
import kotlin.math.sqrt
import org.apache.commons.statistics.distribution.ChiSquaredDistribution
import org.apache.commons.statistics.distribution.NormalDistribution
import org.apache.commons.statistics.distribution.TDistribution

/**
 * Distribution functions for Dunnett's many-to-one comparisons: the two-sided tail of the
 * maximum absolute studentized difference and the critical-value inversion.
 */
object DunnettDistribution {

    private val normal = NormalDistribution.of(0.0, 1.0)

    /**
     * `P(max_i |T_i| > t)` for the studentized differences with correlation coefficients
     * [lambda] and `df` the pooled denominator degrees of freedom, clamped to `[0, 1]`.
     */
    fun tail(t: Double, lambda: DoubleArray, df: Double): Double {
        require(t >= 0.0 && lambda.isNotEmpty())
        // One comparison is just a two-sided t test.
        if (lambda.size == 1) return 2.0 * TDistribution.of(df).survivalProbability(t)
        // Each lambda must lie strictly inside (−1, 1), or the divisions by sigma below are by
        // zero.
        val sigma = DoubleArray(lambda.size) { i -> sqrt(1.0 - lambda[i] * lambda[i]) }
        val chi = ChiSquaredDistribution.of(df)
        // The scale s = sqrt(X / df) with X chi-squared on df has density 2·df·s·f_X(df·s²), which
        // this weights with the conditional tail.
        val outer: (Double) -> Double = { s ->
            2.0 * df * s * chi.density(df * s * s) * tailInner(t, lambda, sigma, s)
        }
        // The scale's range, cut where either chi-squared tail falls below TAIL and split at
        // its median.
        val lo = sqrt(chi.inverseCumulativeProbability(TAIL) / df)
        val mid = sqrt(chi.inverseCumulativeProbability(0.5) / df)
        val hi = sqrt(chi.inverseSurvivalProbability(TAIL) / df)
        val p = Quadrature.integrate(outer, lo, mid, 1e-12, 1e-16) +
            Quadrature.integrate(outer, mid, hi, 1e-12, 1e-16)
        return p.coerceIn(0.0, 1.0)
    }

    /** The quantile at tail probability [alpha]: the critical value of the maximum statistic. */
    fun criticalValue(alpha: Double, lambda: DoubleArray, df: Double): Double {
        val td = TDistribution.of(df)
        var a = td.inverseSurvivalProbability(alpha / 2.0)
        if (lambda.size == 1) return a
        // Bracket between the single-comparison quantile and the Bonferroni quantile.
        var b = td.inverseSurvivalProbability(alpha / (2 * lambda.size))
        var fa = tail(a, lambda, df) - alpha
        var fb = tail(b, lambda, df) - alpha
        // The tail falls as t grows, so the root lies between a and b unless an endpoint already
        // meets alpha.
        if (fa <= 0.0) return a
        if (fb >= 0.0) return b
        // Illinois: false position with a halved retained endpoint, against stalled endpoints.
        var side = 0
        repeat(200) {
            val c = (a * fb - b * fa) / (fb - fa)
            val fc = tail(c, lambda, df) - alpha
            if (abs(fc) <= 1e-15 || abs(b - a) <= 1e-12 * c) return c
            if (fc > 0.0) {
                a = c
                fa = fc
                // Two updates in a row on the same side halve the other endpoint's value.
                if (side == -1) fb *= 0.5
                side = -1
            } else {
                b = c
                fb = fc
                if (side == 1) fa *= 0.5
                side = 1
            }
            if (abs(b - a) <= 1e-12 * c) return c
        }
        fail(StatsException.Reason.NoConvergence, "the critical value was not found")
    }

    /** The inner integral over the standard normal variable with scale [s] treated as fixed. */
    private fun tailInner(t: Double, lambda: DoubleArray, sigma: DoubleArray, s: Double): Double {
        // With the scale fixed, |T_i| > t is the same event as the normal part exceeding t·s.
        val u = t * s
        val integrand: (Double) -> Double = { z ->
            var logStay = 0.0
            for (i in lambda.indices) {
                val q = normal.cumulativeProbability((-u - lambda[i] * z) / sigma[i]) +
                    normal.cumulativeProbability((-u + lambda[i] * z) / sigma[i])
                // Summing logs of the per-comparison stay probabilities keeps 1 − product accurate
                // when it is tiny, and minOf stops rounding above 1 from turning ln1p into NaN.
                logStay += ln1p(-minOf(q, 1.0))
            }
            normal.density(z) * -expm1(logStay)
        }
        // The integrand is symmetric in z; integrate one half up to Z_MAX and double it.
        return 2.0 * Quadrature.integrate(integrand, 0.0, Z_MAX, 1e-12, 1e-17)
    }

    private const val Z_MAX = 12.0

    private const val TAIL = 1e-20
}
