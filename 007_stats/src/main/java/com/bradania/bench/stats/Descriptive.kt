package com.bradania.bench.stats

import com.bradania.bench.stats.StatsException.Reason
import kotlin.math.floor
import kotlin.math.sqrt
import org.apache.commons.statistics.distribution.TDistribution

/**
 * Descriptive summaries: the numbers a plot draws around each point.
 *
 * A summary says what a set of measurements is like - how spread out,
 * where the middle is, how precisely that middle is known - and makes
 * no claim about anything outside the set. It does not test.
 */
public object Descriptive {

    /**
     * The summary of [raw]'s finite values.
     *
     * Non-finite values are excluded before any statistic is computed
     * and are *counted*.
     *
     * @throws StatsException [Reason.TooFewValues] below two values
     *   (the standard deviation divides by `n - 1`).
     */
    public fun summarize(raw: DoubleArray, confidence: Double = 0.95): Summary {
        checkConfLevel(confidence)
        val (clean, excluded) = clean(raw)
        if (clean.size < 2) {
            fail(Reason.TooFewValues, "a summary needs at least 2 values, got ${clean.size}")
        }
        val n = clean.size
        val mean = mean(clean)
        // Divides by n - 1, the sample standard deviation. This is why fewer than 2 values is
        // rejected.
        val sd = sqrt(sumSquaredDeviations(clean, mean) / (n - 1))
        val se = sd / sqrt(n.toDouble())
        // t, not z: n is small and the interval is for the mean of
        // exactly these measurements.
        val half = TDistribution.of((n - 1).toDouble())
            .inverseCumulativeProbability(1 - (1 - confidence) / 2) * se
        // Sorting a copy leaves clean in its original order.
        val sorted = clean.copyOf().also { it.sort() }
        return Summary(
            n = n,
            excluded = excluded,
            mean = mean,
            sd = sd,
            sem = se,
            confidence = confidence,
            ciLow = mean - half,
            ciHigh = mean + half,
            min = sorted.first(),
            q1 = quantileType7(sorted, 0.25),
            median = quantileType7(sorted, 0.5),
            q3 = quantileType7(sorted, 0.75),
            max = sorted.last(),
        )
    }

    /**
     * The mean, with a second pass that adds back the average residual
     * left by rounding in the first.
     */
    public fun mean(x: DoubleArray): Double {
        val mean0 = x.sum() / x.size
        // The residuals sum to the first pass's rounding error, and adding their average back
        // corrects it.
        return mean0 + x.sumOf { it - mean0 } / x.size
    }

    /** Σ(x-mean)², the quantity every variance is built from. */
    internal fun sumSquaredDeviations(x: DoubleArray, mean: Double): Double =
        x.sumOf { (it - mean) * (it - mean) }

    /**
     * The type-7 quantile, `h = (n-1)·p` with linear interpolation, of
     * the ascending [sorted] array; [p] must lie in [0, 1].
     */
    public fun quantileType7(sorted: DoubleArray, p: Double): Double {
        require(sorted.isNotEmpty() && p in 0.0..1.0)
        // For [1, 2, 3, 4] and p = 0.25: h = 0.75, lo = 0, hi = 1, giving 1 + 0.75·(2 - 1) = 1.75.
        val h = (sorted.size - 1) * p
        val lo = floor(h).toInt()
        // At p = 1, h is n - 1. Capping hi keeps the read inside the array, and the interpolation
        // weight there is 0.
        val hi = minOf(lo + 1, sorted.size - 1)
        return sorted[lo] + (h - lo) * (sorted[hi] - sorted[lo])
    }
}
