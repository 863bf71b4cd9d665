package com.bradania.bench.stats

import org.apache.commons.statistics.distribution.NormalDistribution
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Null distribution of Spearman's statistic `S = sum((rx_i−ry_i)^2)` under permutation, and its p-values.
 *
 * For [n] ≤ [ENUMERATE_UP_TO] the counts over all permutations are enumerated outright and cached, so the
 * answer is exact. Past that, up to [SERIES_UP_TO], the p-value comes from an Edgeworth series approximation.
 */
object SpearmanDistribution {

    /**
     * Enumeration visits n! permutations (362880 at n = 9), so exact counts stop here.
     */
    const val ENUMERATE_UP_TO = 9

    /** Largest sample size accepted by [upper]. */
    const val SERIES_UP_TO = 1290

    /** One-sided Spearman p-value for `S(obs) = sum((rx_i−ry_i)^2)` at sample size [n]. */
    fun upper(s: Long, n: Int): Double {
        // Out-of-range n throws IllegalArgumentException; twoSided relies on this check too.
        require(n in 2..SERIES_UP_TO)
        return if (n <= ENUMERATE_UP_TO) exactUpper(s, n) else edgeworthUpper(s, n)
    }

    /** two-sided p value, symmetric around `n(n²−1)/6`. */
    fun twoSided(s: Long, n: Int): Double {
        // Despite the name, this is the largest S, n(n²−1)/3, which is twice the null mean; n = 3
        // gives 8.
        val mean = n * (n.toLong() * n - 1) / 3
        // Lower tails are reflected via S → max − S.
        val p = if (2 * s > mean) upper(s, n) else upper(mean - s, n)
        return min(1.0, 2 * p)
    }

    /** Exact `P(S ≥ s)` under H0. */
    internal fun exactUpper(s: Long, n: Int): Double {
        val counts = counts(n)
        var ge = 0L
        var total = 0L
        for (h2 in counts.indices) {
            total += counts[h2]
            // Index h2 holds S/2, hence the doubling.
            if (2L * h2 >= s) ge += counts[h2]
        }
        return ge.toDouble() / total.toDouble()
    }

    /** Edgeworth series approximation of `P(S ≥ s)` for [n] above [ENUMERATE_UP_TO]. */
    internal fun edgeworthUpper(s0: Long, n: Int): Double {
        if (s0 <= 0) return 1.0
        val mean = n * (n.toLong() * n - 1) / 3
        if (s0 > mean) return 0.0
        // S is always even, so P(S ≥ odd s) equals P(S ≥ s + 1).
        val s = if (s0 % 2 == 0L) s0 else s0 + 1   // round up to even
        val ninv = 1.0 / n
        // n² − 1
        val diffInv = 1.0 / (ninv * ninv) - 1.0
        // f = −ρ·√(n−1) with ρ = 1 − 6(s−1)/(n(n²−1)), so large S gives large f.
        val f = (6.0 * (s - 1) * ninv / diffInv - 1.0) * sqrt(1.0 / ninv - 1.0)
        val ff = f * f
        val temp = f * ninv * (C1 + ninv * (C2 + C3 * ninv) + ff * (-C4 + ninv * (C5 + C6 * ninv)
                - ff * ninv * (C7 + ninv * C8 - ff * (C9 - C10 * ninv + ff * ninv * (C11 - C12 * ff)))))
        val lead = temp / exp(ff / 2)
        val p = lead + NORMAL.survivalProbability(f)
        // The series correction can push p outside [0, 1].
        return p.coerceIn(0.0, 1.0)
    }

    private val NORMAL = NormalDistribution.of(0.0, 1.0)

    // Enumerated counts per n, filled on first use.
    private val cache = arrayOfNulls<LongArray>(ENUMERATE_UP_TO + 1)

    /** Counts of the spearman s statistic (halved, since S is always even). */
    @Synchronized
    private fun counts(n: Int): LongArray = cache[n] ?: enumerate(n).also { cache[n] = it }

    /** Counts of value `(sum (rx-ry)^2)/2` over all permutations. */
    private fun enumerate(n: Int): LongArray {
        fun place(counts: LongArray, used: BooleanArray, pos: Int, sumSq: Int) {
            if (pos == n) {
                // sumSq is always even, so halving is exact.
                counts[sumSq / 2]++
                return
            }
            for (v in 0 until n) {
                if (!used[v]) {
                    used[v] = true
                    val d = pos - v
                    place(counts, used, pos + 1, sumSq + d * d)
                    used[v] = false
                }
            }
        }

        // This is the largest S/2; n = 9 gives 120, so 121 slots.
        val hMax = n * (n * n - 1) / 3 / 2
        val counts = LongArray(hMax + 1)
        val used = BooleanArray(n)
        place(counts, used, 0, 0)
        return counts
    }

    // Edgeworth series coefficients.
    private const val C1 = 0.2274
    private const val C2 = 0.2531
    private const val C3 = 0.1745
    private const val C4 = 0.0758
    private const val C5 = 0.1033
    private const val C6 = 0.3932
    private const val C7 = 0.0879
    private const val C8 = 0.0151
    private const val C9 = 0.0072
    private const val C10 = 0.0831
    private const val C11 = 0.0131
    private const val C12 = 0.00046
}
