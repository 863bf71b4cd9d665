/*
 * Runs Student's, Welch's and paired t tests. Each test calls checkConfLevel before it looks at
 * the data. The two-sample tests pass each sample through clean, whose second value is added to
 * the excluded count. They then check group sizes and build a standard error and degrees of
 * freedom from the means and sums of squared deviations. The paired test works on the differences
 * of complete pairs. Both paths call checkSpread to refuse near-constant data, then finish turns
 * the estimate, standard error and df into t, the p value and the confidence bounds.
 */
package com.bradania.bench.stats

import kotlin.math.abs
import kotlin.math.sqrt
import org.apache.commons.statistics.distribution.TDistribution

/**
 * Student's, Welch's and paired t tests.
 *
 * All three share one routine that turns an estimate and its standard error
 * into the statistic, the p value and the confidence bounds.
 */
object TTests {

    /**
     * Stored as the method field of the returned TTestResult, so callers can tell which test
     * produced it.
     */
    const val STUDENT = "student"
    const val WELCH = "welch"
    const val PAIRED = "paired"

    /** Student's two-sample t test, with a pooled variance. */
    fun student(
        x: DoubleArray,
        y: DoubleArray,
        alternative: Alternative = Alternative.TwoSided,
        confLevel: Double = 0.95,
    ): TTestResult = twoSample(x, y, pooled = true, alternative, confLevel)

    /** Welch's two-sample t test, which does not assume equal variances. */
    fun welch(
        x: DoubleArray,
        y: DoubleArray,
        alternative: Alternative = Alternative.TwoSided,
        confLevel: Double = 0.95,
    ): TTestResult = twoSample(x, y, pooled = false, alternative, confLevel)

    /** Paired t test. Only complete pairs, where neither member is NaN, are used. */
    fun paired(
        x: DoubleArray,
        y: DoubleArray,
        alternative: Alternative = Alternative.TwoSided,
        confLevel: Double = 0.95,
    ): TTestResult {
        checkConfLevel(confLevel)
        if (x.size != y.size) {
            fail(StatsException.Reason.UnequalPairs, "paired data of lengths ${x.size} and ${y.size}")
        }
        // A pair is dropped if either member is NaN, but infinities pass this filter and are
        // rejected on the next check instead.
        val keep = x.indices.filter { !x[it].isNaN() && !y[it].isNaN() }
        if (keep.any { x[it].isInfinite() || y[it].isInfinite() }) {
            fail(StatsException.Reason.InvalidValue, "an infinite value")
        }
        val n = keep.size
        if (n < 2) fail(StatsException.Reason.TooFewValues, "a paired t test needs 2 complete pairs, got $n")

        val xs = DoubleArray(n) { x[keep[it]] }
        val ys = DoubleArray(n) { y[keep[it]] }
        val d = DoubleArray(n) { xs[it] - ys[it] }
        val mean = Descriptive.mean(d)
        // This is the sample variance of d divided by n, under a square root. For d = 1, 3: the
        // mean is 2, the squared deviations sum to 2, and se = sqrt(2 / 1 / 2) = 1.
        val se = sqrt(Descriptive.sumSquaredDeviations(d, mean) / (n - 1) / n)
        checkSpread(se, abs(mean))

        // Both counts are n. The number of pairs dropped for NaN is reported as excluded.
        return finish(PAIRED, alternative, confLevel, mean, se, (n - 1).toDouble(), n, n,
            Descriptive.mean(xs), Descriptive.mean(ys), x.size - n)
    }

    private fun twoSample(
        xRaw: DoubleArray,
        yRaw: DoubleArray,
        pooled: Boolean,
        alternative: Alternative,
        confLevel: Double,
    ): TTestResult {
        checkConfLevel(confLevel)
        val (x, xOut) = clean(xRaw)
        val (y, yOut) = clean(yRaw)
        val nx = x.size
        val ny = y.size

        if (pooled) {
            // The pooled variance divides by nx + ny - 2, which must be at least 1, and each group
            // needs a mean. For example, sizes 1 and 2 pass with df 1.
            if (nx < 1 || ny < 1 || nx + ny < 3) {
                fail(StatsException.Reason.TooFewValues,
                    "Student's t needs 3 values with 1 in each group, got $nx and $ny")
            }
        } else {
            // Each group's sum of squares is divided by its size minus 1, so Welch needs two
            // values per group.
            if (nx < 2 || ny < 2) {
                fail(StatsException.Reason.TooFewValues,
                    "Welch's t needs 2 values in each group, got $nx and $ny")
            }
        }

        val mx = Descriptive.mean(x)
        val my = Descriptive.mean(y)
        val ssx = Descriptive.sumSquaredDeviations(x, mx)
        val ssy = Descriptive.sumSquaredDeviations(y, my)

        val se: Double
        val df: Double
        if (pooled) {
            // Both groups' squared deviations are pooled over their combined degrees of freedom.
            val v = (ssx + ssy) / (nx + ny - 2)
            se = sqrt(v * (1.0 / nx + 1.0 / ny))
            df = (nx + ny - 2).toDouble()
        } else {
            val ex = ssx / (nx - 1) / nx
            val ey = ssy / (ny - 1) / ny
            se = sqrt(ex + ey)
            // For ex = ey = 1 and nx = ny = 5, df = 4 / (1/4 + 1/4) = 8, so the df is usually
            // fractional.
            df = (ex + ey).let { it * it / (ex * ex / (nx - 1) + ey * ey / (ny - 1)) }
        }
        // The standard error is judged against the larger absolute mean.
        checkSpread(se, maxOf(abs(mx), abs(my)))

        return finish(if (pooled) STUDENT else WELCH, alternative, confLevel,
            estimate = mx - my, se = se, df = df, nx = nx, ny = ny, mx = mx, my = my,
            excluded = xOut + yOut)
    }

    private fun finish(
        method: String,
        alternative: Alternative,
        confLevel: Double,
        estimate: Double,
        se: Double,
        df: Double,
        nx: Int,
        ny: Int,
        mx: Double,
        my: Double,
        excluded: Int,
    ): TTestResult {
        val t = estimate / se
        val dist = TDistribution.of(df)

        val p: Double
        val lower: Double?
        val upper: Double?
        when (alternative) {
            Alternative.TwoSided -> {
                // Doubling the lower tail at -|t| gives the same p for t and -t.
                p = 2.0 * dist.cumulativeProbability(-abs(t))
                // For confLevel 0.95 this is the 0.975 quantile, which puts 2.5% outside the
                // interval on each side.
                val tq = dist.inverseCumulativeProbability(1.0 - (1.0 - confLevel) / 2.0)
                lower = estimate - tq * se
                upper = estimate + tq * se
            }
            Alternative.Less -> {
                // A one-sided test has only one bound. The null lower bound means the interval is
                // unbounded below.
                p = dist.cumulativeProbability(t)
                lower = null
                upper = estimate + dist.inverseCumulativeProbability(confLevel) * se
            }
            Alternative.Greater -> {
                p = dist.survivalProbability(t)
                lower = estimate - dist.inverseCumulativeProbability(confLevel) * se
                upper = null
            }
        }

        return TTestResult(
            method, alternative, t, df, p, estimate, se, confLevel,
            lower, upper, nx, ny, mx, my, excluded,
        )
    }

    /**
     * Data that are all one value have no variance, and their t would be 0/0,
     * so a standard error that is zero or negligible next to the means stops here.
     */
    private fun checkSpread(se: Double, scale: Double) {
        // When the scale is 0, the second test is se < 0 and never holds, so only an exact zero
        // fails.
        if (se == 0.0 || se < 10 * Math.ulp(1.0) * scale) {
            fail(StatsException.Reason.ZeroVariance, "the data are essentially constant")
        }
    }
}

/** Fails unless [confLevel] lies strictly between 0 and 1. */
fun checkConfLevel(confLevel: Double) {
    // Written in negated form so that a NaN level, for which both comparisons are false, also
    // fails.
    if (!(confLevel > 0.0 && confLevel < 1.0)) {
        fail(StatsException.Reason.InvalidValue, "a confidence level must be between 0 and 1, got $confLevel")
    }
}
