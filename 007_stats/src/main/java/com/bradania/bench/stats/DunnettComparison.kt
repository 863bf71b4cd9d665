package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * One row of a [DunnettResult]: a treatment group compared with the control.
 *
 * @property group the label of the treatment group.
 * @property n number of values in the treatment group.
 * @property diff `mean(group) − mean(control)`.
 * @property se the standard error of the difference.
 * @property t `diff ÷ se`.
 * @property p the Dunnett p-value at `|t|`.
 * @property ciLow the lower bound of the confidence interval for `diff`.
 * @property ciHigh the upper bound of the confidence interval for `diff`.
 */
@Serializable
data class DunnettComparison(
    val group: String,
    val n: Int,
    val diff: Double,
    val se: Double,
    val t: Double,
    val p: Double,
    val ciLow: Double,
    val ciHigh: Double,
)
