package com.bradania.bench.stats

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.apache.commons.statistics.distribution.NormalDistribution

/**
 * Dunn's test for pairwise comparisons between groups.
 *
 * Values are ranked pooled (mean ranks, ties share their midrank) and compared by
 * z-scores with the tie-corrected variance. Against the control, exactly k-1
 * comparisons are made and no other adjustment than the chosen p-value adjustment
 * is applied. The step-down procedures (Holm, BH) come out monotone by construction.
 */
object Dunn {

    /**
     * @param values pooled observation values
     * @param groups group label per observation (same order as values)
     * @param pairs explicit pair list (e.g. against-control), or null for all pairs
     */
    fun test(
        values: DoubleArray,
        groups: List<String>,
        adjustment: DunnAdjustment,
        pairs: List<Pair<String, String>>? = null,
    ): DunnResult {
        if (pairs != null) checkPairs(pairs, groups.toSet())
        val data = cleanGroups(values, groups)
        if (data.groups.size < 2) fail(
            StatsException.Reason.TooFewGroups, "${data.groups.size} group(s) with values"
        )
        val pooled = data.pooled()
        // Identical values all share one midrank, which leaves no spread for the z-scores to
        // divide by.
        if (pooled.all { it == pooled[0] }) fail(StatsException.Reason.ZeroVariance,
            "every value is the same")

        val n = pooled.size.toDouble()
        val ranks = Ranks.midranks(pooled)
        // mean ranks per group by walking the pooled ranks group by group
        val meanRanks = DoubleArray(data.groups.size)
        var at = 0
        for ((k, g) in data.groups.withIndex()) {
            var r = 0.0
            for (i3 in g.indices) {
                // Relies on pooled holding the groups back to back in data.groups order, so each
                // group's ranks form one contiguous run.
                r += ranks[at + i3]
            }
            meanRanks[k] = r / g.size
            at = at + g.size
        }
        // Tie-corrected rank variance. With n = 4 and no ties it is 4·5/12 ≈ 1.667, and each tie
        // group lowers it.
        val spread = n * (n + 1) / 12 - Ranks.tieTerm(pooled) / (12 * (n - 1))

        val normal = NormalDistribution.of(0.0, 1.0)
        data class Raw(val i: Int, val j: Int, val z: Double, val p: Double)

        val chosen: List<Pair<Int, Int>> = if (pairs != null) {
            pairs.map { (a, b) ->
                val i2 = data.labels.indexOf(a)
                val j2 = data.labels.indexOf(b)
                // Catches a label that is named in pairs but has no values left after cleaning.
                if (i2 < 0 || j2 < 0) fail(StatsException.Reason.TooFewValues,
                    "the group ${if (i2 < 0) a else b} has no values");
                i2 to j2
            }
        } else {
            (1 until data.groups.size).flatMap { j -> (0 until j).map { i -> i to j } }
        }
        val raw = chosen.map { (i, j) ->
            val se = sqrt(spread * (1.0 / data.groups[i].size + 1.0 / data.groups[j].size))
            val z = (meanRanks[i] - meanRanks[j]) / se
            // Two-sided test, so z = 1.96 gives p ≈ 0.05.
            Raw(i, j, z, 2 * normal.survivalProbability(abs(z)))
        }
        val adjusted = adjust(raw.map { it.p }.toDoubleArray(), adjustment)
        val comparisons = raw.mapIndexed { k, c ->
            DunnComparison(data.labels[c.i], data.labels[c.j], c.z, c.p, adjusted[k])
        }
        return DunnResult(comparisons, adjustment.id, pooled.size, data.excluded,
            "z_tie_corrected_two_sided")
    }

    /** Pairs comparing every other distinct group against [control]. */
    fun againstControl(groups: List<String>, control: String): List<Pair<String, String>> {
        require(control in groups) { "the control \"$control\" is not one of the groups" }
        return groups.distinct().filter { it != control }.map { it to control }
    }

    /** Adjust [p] with the given method (elementwise, in input order). */
    internal fun adjust(p: DoubleArray, adjustment: DunnAdjustment): DoubleArray {
        val out = steps(p, adjustment)
        when (adjustment) {
            DunnAdjustment.Holm -> {
                val order = p.indices.sortedBy { p[it] }
                var running = 0.0
                for (k in order) {
                    // Walking up from the smallest p, a running maximum stops a larger p from
                    // getting a smaller adjusted value.
                    running = max(running, out[k])
                    out[k] = running
                }
            }

            DunnAdjustment.BenjaminiHochberg -> {
                val order = p.indices.sortedByDescending { p[it] }
                var running = 1.0
                for (k in order) {
                    // Walking down from the largest p, a running minimum capped at 1 keeps BH
                    // values monotone.
                    running = min(running, out[k])
                    out[k] = running
                }
            }

            else -> {}
        }
        return out
    }

    /** The single-step values, before the step-down procedures are made monotone. */
    internal fun steps(p: DoubleArray, adjustment: DunnAdjustment): DoubleArray {
        val m = p.size
        val out = DoubleArray(m)
        when (adjustment) {
            DunnAdjustment.None -> p.copyInto(out)
            DunnAdjustment.Bonferroni -> for (k in p.indices) out[k] = min(1.0, p[k] * m)
            DunnAdjustment.Sidak -> for (k in p.indices) out[k] = 1 - (1 - p[k]).pow(m)
            DunnAdjustment.Holm -> p.indices.sortedBy { p[it] }.forEachIndexed { pos, k ->
                out[k] = min(1.0, p[k] * (m - pos))
            }

            DunnAdjustment.BenjaminiHochberg -> p.indices.sortedByDescending { p[it] }
                .forEachIndexed { pos, k -> out[k] = min(1.0, p[k] * m / (m - pos)) }
        }
        return out
    }
}
