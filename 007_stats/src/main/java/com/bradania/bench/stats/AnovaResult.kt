/*
 * Carries a serializable analysis-of-variance result: statistic with two degrees of freedom,
 * p-value, sums and mean squares, and per-group sizes and means.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class AnovaResult(
    val method: String,
    val statistic: Double,
    val df1: Int,
    val df2: Int,
    val pValue: Double,
    val ssBetween: Double,
    val ssWithin: Double,
    val msBetween: Double,
    val msWithin: Double,
    val n: List<Int>,
    val means: List<Double>,
    val excluded: Int,
)
