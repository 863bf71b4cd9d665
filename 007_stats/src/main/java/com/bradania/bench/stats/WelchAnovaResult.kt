/*
 * Carries a test result as one serializable value: the statistic, two degrees-of-freedom values,
 * the p-value, per-group counts and means, and an excluded count.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class WelchAnovaResult(
    val method: String,
    val statistic: Double,
    val df1: Double,
    val df2: Double,
    val pValue: Double,
    val n: List<Int>,
    val means: List<Double>,
    val excluded: Int,
)
