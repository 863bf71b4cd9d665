package com.bradania.bench.stats

import com.bradania.bench.stats.StatsException.Reason
import kotlin.math.abs
import kotlin.math.sqrt
import org.apache.commons.statistics.distribution.FDistribution

object OneWay {
    /** Analysis method ID for one-way ANOVA (Fisher's F). */
    const val FISHER = "fisher"

    /** Analysis method ID for Welch's one-way ANOVA. */
    const val WELCH = "welch"

    /** One-way ANOVA (equal variances). Each input array is one group. */
    fun anova(groups: List<DoubleArray>): AnovaResult {
        val g = Groups.of(groups)
        val (dfResidual, msWithin) = g.residual()

        val dfT = g.k - 1
        val msT = g.ssBetween / dfT
        val f = msT / msWithin

        return AnovaResult(
            method = FISHER,
            statistic = f,
            df1 = dfT,
            df2 = dfResidual,
            pValue = FDistribution.of(dfT.toDouble(), dfResidual.toDouble()).survivalProbability(f),
            ssBetween = g.ssBetween,
            ssWithin = g.ssWithin,
            msBetween = msT,
            msWithin = msWithin,
            n = g.n.toList(),
            means = g.means.toList(),
            excluded = g.excluded,
        )
    }

    /**
     * Welch's one-way ANOVA (unequal variances). Each input array is one group.
     * Implemented locally with Apache Commons Statistics' `FDistribution` for the p-value.
     */
    fun welch(groups: List<DoubleArray>): WelchAnovaResult {
        val g = Groups.of(groups)
        // Each group's variance divides by n_i - 1, so a group with a single value has no variance
        // or weight.
        if (g.n.any { it < 2 }) {
            fail(Reason.TooFewValues, "Welch's ANOVA needs 2 values in every group")
        }

        // Weights w_i = n_i / s_i²; a group whose spread vanishes against its mean is treated as constant.
        val k = g.k
        val w = DoubleArray(k)
        for (i in 0 until k) {
            val varI = g.ss[i] / (g.n[i] - 1)
            // Rejects a group whose standard error of the mean is below ten units in the last
            // place of that mean, so spread from rounding alone counts as constant. The zero test
            // covers groups whose mean is 0.
            if (varI == 0.0 || sqrt(varI / g.n[i]) < 10 * Math.ulp(1.0) * abs(g.means[i])) {
                fail(Reason.ZeroVariance, "group ${i + 1} is constant")
            }
            w[i] = g.n[i] / varI
        }
        val sw = w.sum()
        // Weighted grand mean.
        val xw = w.indices.sumOf { w[it] * g.means[it] } / sw
        // Weighted between-group mean square.
        val msa = w.indices.sumOf { w[it] * (g.means[it] - xw) * (g.means[it] - xw) } / (k - 1)
        // Approximate denominator degrees of freedom and correction term.
        val l = w.indices.sumOf { i -> (1.0 - w[i] / sw) * (1.0 - w[i] / sw) / (g.n[i] - 1) }
        // For k = 3, k2 is 8, so corrk = 1 + 2·1·l/8 = 1 + l/4 and df2 = 8 / (3·l).
        val k2 = k.toDouble() * k - 1
        val corrk = 1 + 2 * (k - 2) * l / k2
        val f = msa / corrk

        val df1 = (k - 1).toDouble()
        val df2 = k2 / (3 * l)

        return WelchAnovaResult(
            method = WELCH,
            statistic = f,
            df1 = df1,
            df2 = df2,
            pValue = FDistribution.of(df1, df2).survivalProbability(f),
            n = g.n.toList(),
            means = g.means.toList(),
            excluded = g.excluded,
        )
    }
}
