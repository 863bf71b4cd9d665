package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * One pairwise comparison of a Tukey HSD test, between groups [first] and [second].
 *
 * @property diff the difference of the means.
 * @property lower the lower bound of the interval for the difference.
 * @property upper the upper bound of the interval for the difference.
 * @property pAdjusted the p value adjusted for the whole family of comparisons.
 */
@Serializable
data class TukeyComparison(
    val first: Int,
    val second: Int,
    val diff: Double,
    val lower: Double,
    val upper: Double,
    val statistic: Double,
    val pAdjusted: Double,
)
