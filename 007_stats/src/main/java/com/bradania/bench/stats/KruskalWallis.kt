/*
 * Runs a Kruskal-Wallis test: H is built from pooled midranks, tie-corrected, and its p-value
 * comes from the chi-squared upper tail with groups minus one degrees of freedom.
 */
package com.bradania.bench.stats

import org.apache.commons.statistics.distribution.ChiSquaredDistribution

object KruskalWallis {
    fun test(values: DoubleArray, groups: List<String>): KruskalWallisResult {
        val data = cleanGroups(values, groups)
        if (data.groups.size < 2) fail(StatsException.Reason.TooFewGroups, "${data.groups.size} group(s) with values")
        val pooled = data.pooled()
        if (pooled.all { it == pooled[0] }) fail(StatsException.Reason.ZeroVariance, "every value is the same")

        val n = pooled.size.toDouble()
        val ranks = Ranks.midranks(pooled)
        var sumSqOverN = 0.0
        var at = 0
        for (g in data.groups) {
            var rankSum = 0.0
            // Each group's ranks are read as consecutive slices of the pooled ranks, with the
            // offset at moving past every group in turn.
            for (i in g.indices) rankSum += ranks[at + i]
            sumSqOverN += rankSum * rankSum / g.size
            at += g.size
        }
        // Example: ranks {1,2} and {3,4} give 12·29/20 − 15 = 2.4.
        val hRaw = 12.0 * sumSqOverN / (n * (n + 1.0)) - 3.0 * (n + 1.0)
        val h = hRaw / (1.0 - Ranks.tieTerm(pooled) / (n * n * n - n))
        val dof = data.groups.size - 1
        return KruskalWallisResult(h, dof, ChiSquaredDistribution.of(dof.toDouble()).survivalProbability(h), pooled.size, data.groups.size, data.excluded, "chi_squared_tie_corrected")
    }
}
