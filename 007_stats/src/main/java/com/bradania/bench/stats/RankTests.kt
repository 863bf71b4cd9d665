/*
 * Runs Wilcoxon rank-sum and signed-rank tests and picks one of three ways to get each p-value.
 * Both tests drop NaN values and rank with midranks. If the sizes are under EXACT_BELOW and
 * nothing ties, Commons computes an exact p-value. If small samples tie, the doubled midranks go
 * to PermutationDistributions and exactP reads the tail masses. Larger samples use the
 * continuity-corrected normal approximation, and the returned method label records which path ran.
 */
package com.bradania.bench.stats

import com.bradania.bench.stats.StatsException.Reason
import kotlin.math.abs
import kotlin.math.min
import org.apache.commons.statistics.inference.AlternativeHypothesis
import org.apache.commons.statistics.inference.ContinuityCorrection
import org.apache.commons.statistics.inference.MannWhitneyUTest
import org.apache.commons.statistics.inference.PValueMethod
import org.apache.commons.statistics.inference.WilcoxonSignedRankTest

/**
 * Wilcoxon rank tests.
 *
 * Commons Statistics does the statistics; this file picks its parameters and records how each
 * p-value was produced, and defers to [PermutationDistributions] when small samples have ties.
 */
object RankTests {
    /**
     * The limit applies to each sample separately in mannWhitney, and in wilcoxonSignedRank to the
     * count of complete pairs, zero differences included.
     */
    const val EXACT_BELOW = 50

    /**
     * These labels are stored in each result to name the path that produced its p-value.
     */
    const val EXACT = "exact"
    const val EXACT_CONDITIONAL = "exact_conditional"
    const val NORMAL_APPROX_CC = "normal_approx_cc"

    /** Wilcoxon rank-sum on two independent samples. */
    fun mannWhitney(
        xRaw: DoubleArray,
        yRaw: DoubleArray,
        alternative: Alternative = Alternative.TwoSided,
    ): RankSumResult {
        val (x, droppedX) = clean(xRaw)
        val (y, droppedY) = clean(yRaw)
        if (x.isEmpty() || y.isEmpty()) {
            fail(Reason.TooFewValues, "each sample needs a value (got ${x.size} and ${y.size})")
        }
        // This compares every combined value with x[0], so x=[3,3], y=[3] fails here, before any
        // ranking.
        if ((x + y).all { it == x[0] }) {
            fail(Reason.ZeroVariance, "every value is the same")
        }

        val combined = x + y
        val r = Ranks.midranks(combined)
        // x fills the first x.size slots of combined, so these ranks are exactly the ranks of x.
        val rx = (0 until x.size).sumOf { i -> r[i] }
        // For example, x=[1,2], y=[3] gives rx=3 and u=3-2*3/2=0.
        val u = rx - x.size * (x.size + 1) / 2.0

        val small = x.size < EXACT_BELOW && y.size < EXACT_BELOW

        val (p, method) = when {
            small && !Ranks.hasTies(combined) -> {
                // No ties: the exact distribution from Commons applies.
                val p = commonsRankSum(PValueMethod.EXACT, alternative).test(x, y).pValue
                p to EXACT
            }
            small -> {
                // Doubling makes midranks whole, so 2.5 becomes 5, and the observed statistic is
                // passed as the rounded 2*rx.
                val pmf = PermutationDistributions.subsetSum(
                    Ranks.doubled(r), x.size, Math.round(2 * rx).toInt(),
                )
                exactP(pmf, alternative) to EXACT_CONDITIONAL
            }
            else -> {
                val p = commonsRankSum(PValueMethod.ASYMPTOTIC, alternative).test(x, y).pValue
                p to NORMAL_APPROX_CC
            }
        }

        return RankSumResult(
            alternative, u, p, method, x.size, y.size, droppedX + droppedY,
        )
    }

    /**
     * Wilcoxon signed-rank on paired values.
     *
     * Pairs are dropped together.
     */
    fun wilcoxonSignedRank(
        xRaw: DoubleArray,
        yRaw: DoubleArray,
        alternative: Alternative = Alternative.TwoSided,
    ): SignedRankResult {
        require(xRaw.size == yRaw.size) { fail(Reason.UnequalPairs, "${xRaw.size} and ${yRaw.size} values") }

        // A pair is kept only when both values are non-NaN, so dropped counts pairs, not single
        // values.
        val keep = xRaw.indices.filter { !xRaw[it].isNaN() && !yRaw[it].isNaN() }
        val d = DoubleArray(keep.size) { xRaw[keep[it]] - yRaw[keep[it]] }
        require(d.none { it.isInfinite() }) { fail(Reason.InvalidValue, "an infinite value") }
        require(d.isNotEmpty()) { fail(Reason.TooFewValues, "no complete pair") }

        val zeros = d.count { it == 0.0 }
        if (zeros == d.size) {
            fail(Reason.ZeroVariance, "every difference is 0")
        }
        val dropped = xRaw.size - keep.size

        // On this path zero differences stay in the ranking, so they take the lowest absolute
        // ranks.
        return if (d.size < EXACT_BELOW) {
            val abs = DoubleArray(d.size) { abs(d[it]) }
            val ranks = Ranks.midranks(abs)
            val wPlus = d.indices.sumOf { i -> if (d[i] > 0) ranks[i] else 0.0 }

            // Commons' exact test is used only when no difference is zero and no absolute
            // differences tie.
            if (zeros == 0 && !Ranks.hasTies(abs)) {
                val p = commonsSignedRank(PValueMethod.EXACT, alternative).test(d).pValue
                SignedRankResult(alternative, wPlus, p, EXACT, d.size, 0, dropped)
            } else {
                // Zero differences have no sign: their scores are left out, though they still
                // took part in the ranking above.
                val scoresAll = Ranks.doubled(ranks)
                // Only nonzero differences get a sign to flip, so only their doubled ranks enter
                // signFlip.
                val scores = scoresAll.filterIndexed { i, _ -> d[i] != 0.0 }.toIntArray()
                val pmf = PermutationDistributions.signFlip(scores, Math.round(2 * wPlus).toInt())
                SignedRankResult(alternative, wPlus, exactP(pmf, alternative), EXACT_CONDITIONAL, d.size, zeros, dropped)
            }
        } else {
            // Here zeros are removed before ranking, so ranks and wPlus come from nonzero
            // differences alone, while d.size and zeros still report them.
            val nz = d.filter { it != 0.0 }.toDoubleArray()
            val abs = DoubleArray(nz.size) { abs(nz[it]) }
            val ranks = Ranks.midranks(abs)
            val wPlus = nz.indices.sumOf { i -> if (nz[i] > 0) ranks[i] else 0.0 }
            val p = commonsSignedRank(PValueMethod.ASYMPTOTIC, alternative).test(nz).pValue
            SignedRankResult(alternative, wPlus, p, NORMAL_APPROX_CC, d.size, zeros, dropped)
        }
    }

    /**
     * The continuity correction affects the asymptotic p-value; the exact method ignores it.
     */
    private fun commonsRankSum(method: PValueMethod, alternative: Alternative) =
        MannWhitneyUTest.withDefaults()
            .with(method)
            .with(ContinuityCorrection.ENABLED)
            .with(hypothesis(alternative))

    private fun commonsSignedRank(method: PValueMethod, alternative: Alternative) =
        WilcoxonSignedRankTest.withDefaults()
            .with(method)
            .with(ContinuityCorrection.ENABLED)
            .with(hypothesis(alternative))

    /**
     * This maps the local Alternative onto the Commons hypothesis enum, one case per value.
     */
    private fun hypothesis(alternative: Alternative) = when (alternative) {
        Alternative.TwoSided -> AlternativeHypothesis.TWO_SIDED
        Alternative.Less -> AlternativeHypothesis.LESS_THAN
        Alternative.Greater -> AlternativeHypothesis.GREATER_THAN
    }

    /**
     * pmf[0] is read as the lower-tail mass and pmf[1] as the upper-tail mass. For two-sided
     * tests, 0.03 and 0.98 give 0.06, capped at 1.
     */
    private fun exactP(pmf: DoubleArray, alternative: Alternative): Double = when (alternative) {
        Alternative.TwoSided -> min(1.0, 2 * min(pmf[0], pmf[1]))
        Alternative.Less -> pmf[0]
        Alternative.Greater -> pmf[1]
    }
}
