package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * One pairwise comparison of two groups.
 *
 * @property first index of the first group.
 * @property second index of the second group.
 * @property diff difference between group [first] and group [second].
 * @property se standard error of [diff].
 * @property statistic test statistic of [diff].
 * @property pValue p-value of the comparison.
 * @property pAdjusted the [pValue] after adjustment.
 * @property ciLow lower bound of the confidence interval of [diff], if any.
 * @property ciHigh upper bound of the same interval, if any.
 */
@Serializable
data class PairwiseComparison(
    val first: Int,
    val second: Int,
    val diff: Double,
    val se: Double,
    val statistic: Double,
    val pValue: Double,
    val pAdjusted: Double,
    val ciLow: Double?,
    val ciHigh: Double?,
)
