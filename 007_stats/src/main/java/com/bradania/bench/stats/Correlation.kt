package com.bradania.bench.stats

import com.bradania.bench.stats.StatsException.Reason
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlin.math.tanh
import org.apache.commons.statistics.distribution.NormalDistribution
import org.apache.commons.statistics.distribution.TDistribution

/**
 * Pearson and Spearman correlations over paired measurements.
 *
 * [pearson] is a line fitted to the cloud: it assumes a straight line
 * relates the two variables and that their residuals are roughly normal
 * and constant. Where looser assumptions are right — monotone but bent,
 * ordinal, heavy tails — use [spearman], the line of the ranks, which
 * needs only that a higher `x` tends to come with a higher `y` (or
 * lower; the sign carries that), not that the relationship is straight.
 */
public object Correlation {

    /** Method labels reported by [spearman]. */
    public const val EXACT: String = "exact"
    public const val AS89_EDGEWORTH: String = "as89_edgeworth"
    public const val T_APPROX: String = "t_approx"

    /**
     * Pearson's r, with a Fisher-z confidence interval and a two-sided
     * t-test of "no correlation".
     *
     * The interval is built on `z = atanh r`, taken as approximately
     * normal with variance `1/(n-3)`, and its endpoints are transformed
     * back with `tanh`, so it stays inside [-1, 1].
     *
     * The p-value is the usual `r·√(n-2) / √(1-r²)` on `n-2` degrees of
     * freedom.
     *
     * Both need `n > 2`; the interval needs `n > 3`.
     *
     * @throws StatsException See [Reason]. A zero-variance input is
     *   rejected here rather than answered with `NaN`.
     */
    public fun pearson(xRaw: DoubleArray, yRaw: DoubleArray, confidence: Double = 0.95): PearsonResult {
        checkConfLevel(confidence)
        val (px, py, excluded) = cleanPairs(xRaw, yRaw)
        val n = px.size
        val df = n - 2
        val m = moments(px, py)
        // A (near-)perfect line: r is reported as exactly ±1 and t is
        // left undefined.
        if (m.unexplained <= 1e-24) {
            // The residuals vanish only when |r| is 1, so sxy is nonzero here and its sign gives
            // the direction.
            val r = if (m.sxy > 0.0) 1.0 else -1.0
            // As in the general case, the interval is only given for n > 3.
            return PearsonResult(
                r = r, t = null, tAbsent = "perfect_correlation",
                df = df, pValue = 0.0, confidence = confidence,
                ciLow = if (n > 3) r else null, ciHigh = if (n > 3) r else null,
                n = n, excluded = excluded, method = "t_fisher_z",
            )
        }
        val r = m.r
        // With unexplained = 1 - r², this is r·√(n-2)/√(1-r²). For n = 10 and r = 0.6: √8·0.6/0.8
        // ≈ 2.12.
        val t = sqrt(df.toDouble()) * r / sqrt(m.unexplained)
        val ci = if (n > 3) {
            // atanh(r), written with the residual fraction 1 - r².
            val z = (if (r < 0.0) -1 else 1) * ln((1 + abs(r)) / sqrt(m.unexplained))
            // At 0.95 the quantile is taken at 0.975 (about 1.96). For n = 28 the half-width in z
            // is 1.96/5 ≈ 0.39.
            val half = NormalDistribution.of(0.0, 1.0)
                .inverseCumulativeProbability((1 + confidence) / 2) / sqrt(n - 3.0)
            tanh(z - half) to tanh(z + half)
        } else null
        return PearsonResult(
            r = r, t = t, tAbsent = null, df = df,
            pValue = twoSidedT(t, df), confidence = confidence,
            ciLow = ci?.first, ciHigh = ci?.second,
            n = n, excluded = excluded, method = "t_fisher_z",
        )
    }

    /**
     * Spearman's rho - Pearson's r on the midranks. The p-value's method
     * depends on the data: without ties and for at most 1290 pairs it
     * comes from the distribution of the rank statistic (labelled
     * "exact" up to 9 pairs, "as89_edgeworth" above), otherwise from a
     * t approximation.
     *
     * `rho` needs neither a linear relationship nor roughly normal
     * residuals. It asks whether a larger [xRaw] tends to go with a
     * larger [yRaw].
     *
     * @throws StatsException See [Reason]. A constant input has no rank
     *   order and no rho.
     */
    public fun spearman(xRaw: DoubleArray, yRaw: DoubleArray): SpearmanResult {
        val (px, py, excluded) = cleanPairs(xRaw, yRaw)
        val n = px.size
        val rx = Ranks.midranks(px)
        val ry = Ranks.midranks(py)
        val rho = moments(rx, ry).r
        val nF = n.toDouble()
        // S = Σd², recovered from rho as (n³ - n)(1 - rho) / 6.
        val s = (nF * nF * nF - nF) * (1 - rho) / 6
        val ties = Ranks.hasTies(px) || Ranks.hasTies(py)

        // Ties give fractional midranks, so the integer S passed to SpearmanDistribution exists
        // only without them.
        if (!ties && n <= 1290) {
            // S is summed from the integer rank differences, not taken from s, which carries
            // rounding from rho. At n = 1290 it stays below (n³-n)/3 ≈ 7.2e8, well inside a Long.
            val exactS = (0 until n).sumOf { i ->
                // Without ties both ranks are integers there, and so is
                // the difference.
                val d = (rx[i] - ry[i]).roundToLong()
                d * d
            }
            return SpearmanResult(
                rho, s, SpearmanDistribution.twoSided(exactS, n),
                method = if (n <= 9) {
                    "exact"
                } else {
                    "as89_edgeworth"
                },
                n = n, excluded = excluded,
            )
        }

        // With ties or beyond 1290 pairs: the t approximation.
        val t = rho / sqrt((1 - rho * rho) / (n - 2))
        return SpearmanResult(
            rho, s, twoSidedT(t, n - 2),
            method = "t_approx", n = n, excluded = excluded,
        )
    }

    /** Pearson's r and the residual fraction Pearson's t needs. */
    private class Moments(
        val sxy: Double,
        val sxx: Double,
        val syy: Double,
        rss: Double,
    ) {
        /**
         * Rounding can push the ratio just past ±1. Clamping keeps 1 - rho² in the t approximation
         * from going negative and giving NaN.
         */
        val r = (sxy / sqrt(sxx * syy)).coerceIn(-1.0, 1.0)
        /**
         * For a least-squares line this equals 1 - r². Taken from the residuals, it avoids the
         * cancellation 1 - r² suffers as |r| nears 1.
         */
        val unexplained = rss / syy
    }

    /** Cross-products and squares about the means, plus the residual sum
        of squares of a least-squares line of y on x. Fails when every x
        or every y is the same. */
    private fun moments(x: DoubleArray, y: DoubleArray): Moments {
        val mx = Descriptive.mean(x)
        val my = Descriptive.mean(y)
        var sxy = 0.0
        var sxx = 0.0
        var syy = 0.0
        for (i in x.indices) {
            val dx = x[i] - mx
            val dy = y[i] - my
            sxy += dx * dy
            sxx += dx * dx
            syy += dy * dy
        }
        // An exact zero test. It guards the divisions by sxx and syy, the slope and the residual
        // fraction.
        if (sxx == 0.0 || syy == 0.0) {
            fail(Reason.ZeroVariance, "every x or every y is the same")
        }
        val slope = sxy / sxx
        var rss = 0.0
        for (i in x.indices) {
            val e = y[i] - my - slope * (x[i] - mx)
            rss += e * e
        }
        return Moments(sxy, sxx, syy, rss)
    }

    /** `2·P(T ≥ |t|)` on [df] degrees of freedom. */
    private fun twoSidedT(t: Double, df: Int): Double =
        2 * TDistribution.of(df.toDouble()).survivalProbability(abs(t))

    /**
     * The pairs left after dropping those with a NaN on either side, and
     * how many were dropped.
     */
    private data class Pairs(val x: DoubleArray, val y: DoubleArray, val excluded: Int)

    private fun cleanPairs(x: DoubleArray, y: DoubleArray): Pairs {
        if (x.size != y.size) {
            fail(Reason.UnequalPairs, "${x.size} and ${y.size} values")
        }
        val keep = x.indices.filter { !x[it].isNaN() && !y[it].isNaN() }
        // This only checks the kept pairs, so an infinity whose partner is NaN is dropped with
        // that pair rather than rejected.
        require(keep.all { x[it].isFinite() && y[it].isFinite() }) {
            // An infinity is rejected rather than dropped: its deviation
            // from any mean is itself infinite.
            fail(Reason.InvalidValue, "an infinite value")
        }
        // Three pairs give at least one degree of freedom for the t-test. The Fisher-z interval
        // still needs four.
        if (keep.size < 3) {
            fail(Reason.TooFewValues, "a correlation needs 3 complete pairs, got ${keep.size}")
        }
        return Pairs(
            DoubleArray(keep.size) { x[keep[it]] },
            DoubleArray(keep.size) { y[keep[it]] },
            excluded = x.size - keep.size,
        )
    }
}
