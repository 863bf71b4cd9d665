/*
 * Serializable result holding a chi-squared statistic, degrees of freedom, p-value, per-group
 * LogRankGroup rows, excluded and merged counts, and a method label.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class LogRankResult(
    val chiSquared: Double,
    val df: Int,
    val pValue: Double,
    val groups: List<LogRankGroup>,
    val excluded: Int,
    val timesMerged: Int,
    val method: String,
) {
    companion object {
        const val METHOD = "log_rank"
    }
}
