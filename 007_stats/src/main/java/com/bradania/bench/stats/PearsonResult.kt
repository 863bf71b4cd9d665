/*
 * Holds one serializable Pearson correlation result: r, an optional t statistic with an optional
 * text field beside it, degrees of freedom, p-value, confidence level, optional interval bounds,
 * sample and excluded counts, and a method label.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class PearsonResult(
    val r: Double,
    val t: Double?,
    val tAbsent: String?,
    val df: Int,
    val pValue: Double,
    val confidence: Double,
    val ciLow: Double?,
    val ciHigh: Double?,
    val n: Int,
    val excluded: Int,
    val method: String,
) {
    companion object {
        const val METHOD = "t_fisher_z"
        const val PERFECT = "perfect_correlation"
    }
}
