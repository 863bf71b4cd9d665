package com.bradania.bench.stats

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Tukey's honestly significant difference: every pair of groups, with the studentized range
 * over all `k` means. Unequal group sizes make it the Tukey–Kramer form.
 */
object Tukey {
    /**
     * All `k(k-1)/2` pairs of [groups] (raw value arrays, NaN excluded by [Groups.of]). Each
     * difference is the second group's mean minus the first's; `statistic` is the range
     * statistic `q = |diff| ÷ sqrt(mse/2 · (1/nᵢ + 1/nⱼ))`.
     */
    fun hsd(groups: List<DoubleArray>, confidence: Double = 0.95): TukeyResult {
        checkConfLevel(confidence)
        val g = Groups.of(groups)
        val (df, mse) = g.residual()
        if (df < 2) fail(StatsException.Reason.TooFewValues, "Tukey needs 2 residual df, got $df")
        val range = StudentizedRange(g.k, df.toDouble())
        val critical = range.inverseSf(1 - confidence)
        val comparisons = (0 until g.k).flatMap { i ->
            (i + 1 until g.k).map { j ->
                val diff = g.means[j] - g.means[i]
                val se = sqrt(mse / 2 * (1.0 / g.n[i] + 1.0 / g.n[j]))
                val q = abs(diff) / se
                TukeyComparison(i, j, diff, diff - critical * se, diff + critical * se, q, range.sf(q))
            }
        }
        val method = if (g.n.distinct().size > 1) "tukey_kramer" else "tukey"
        return TukeyResult(method, confidence, df, mse, critical, g.n.toList(), g.means.toList(), comparisons, g.excluded)
    }
}
