package com.bradania.bench.stats

/**
 * A validated set of groups for a one-way comparison.
 *
 * Rejects underpowered and degenerate data with a typed [StatsException] before any
 * statistic is attempted from it.
 *
 * @property excluded number of non-finite values removed across all groups, surfaced
 *   rather than silently dropped so a caller can warn.
 */
class Groups private constructor(
    val values: List<DoubleArray>,
    val excluded: Int,
) {
    /** Number of groups. */
    val k: Int = values.size

    /** Observations per group. */
    val n: IntArray = IntArray(k) { values[it].size }

    /** Total observations across all groups. */
    val total: Int = n.sum()

    /** Per-group means. */
    val means: DoubleArray = DoubleArray(k) { Descriptive.mean(values[it]) }

    /** Per-group sums of squared deviations about the group mean. */
    val ss: DoubleArray = DoubleArray(k) { Descriptive.sumSquaredDeviations(values[it], means[it]) }

    /** Within-group sum of squares: Σᵢⱼ (xᵢⱼ − x̄ᵢ)². */
    val ssWithin: Double = ss.sum()

    /** Grand mean of all values pooled, so weighted by group size. */
    val grandMean: Double = Descriptive.mean(values.flatMap { it.asIterable() }.toDoubleArray())

    /** Between-group sum of squares: Σᵢ nᵢ·(x̄ᵢ − grand)². */
    val ssBetween: Double =
        (0 until k).sumOf { i -> n[i] * (means[i] - grandMean) * (means[i] - grandMean) }

    /**
     * The residual term shared by every model's standard errors:
     * `s² = RSS / (total − k)`.
     *
     * @throws StatsException [Reason.TooFewValues] when `total == k`,
     *   [Reason.ZeroVariance] when every group is constant (judged relative to the
     *   scale of the group means, not by an absolute threshold).
     */
    fun residual(): Pair<Int, Double> {
        // Each group spends one degree of freedom on its mean. For example, 3 groups of one value
        // each leave 3 − 3 = 0.
        val df = total - k
        if (df < 1) {
            fail(
                StatsException.Reason.TooFewValues,
                "$total values in $k groups leave no residual df",
            )
        }
        val s2 = ssWithin / df
        // Constant groups can still leave rounding noise in ssWithin, so a standard deviation
        // under 10 ulps of the largest |mean| counts as zero. With means up to 1e6, that cutoff is
        // about 2.2e-9.
        if (s2 == 0.0 || kotlin.math.sqrt(s2) < 10 * Math.ulp(1.0) * means.maxOf { kotlin.math.abs(it) }) {
            fail(StatsException.Reason.ZeroVariance, "every group is constant")
        }
        return df to s2
    }

    companion object {
        /**
         * Validates [raw] into a [Groups], excluding non-finite values per group.
         *
         * @throws StatsException [Reason.TooFewGroups] when fewer than 2 groups,
         *   [Reason.TooFewValues] when any group is empty after exclusion.
         */
        fun of(raw: List<DoubleArray>): Groups {
            if (raw.size < 2) {
                fail(
                    StatsException.Reason.TooFewGroups,
                    "a one-way comparison needs 2 groups, got ${raw.size}",
                )
            }
            val cleaned = raw.map { clean(it) }
            // This is checked after cleaning, because a group holding only non-finite values
            // becomes empty only then, and it would have no mean.
            if (cleaned.any { it.values.isEmpty() }) {
                fail(StatsException.Reason.TooFewValues, "a group has no values")
            }
            return Groups(cleaned.map { it.values }, cleaned.sumOf { it.excluded })
        }
    }
}
