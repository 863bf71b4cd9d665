/*
 * Holds one test result as an immutable record that kotlinx.serialization can encode, including
 * sample counts, means and interval bounds.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * Only ciLow and ciHigh may be null; every other field must be set.
 */
@Serializable
data class TTestResult(
    val method: String,
    val alternative: Alternative,
    val statistic: Double,
    val df: Double,
    val pValue: Double,
    val estimate: Double,
    val stdErr: Double,
    val confLevel: Double,
    val ciLow: Double?,
    val ciHigh: Double?,
    val nX: Int,
    val nY: Int,
    val meanX: Double,
    val meanY: Double,
    val excluded: Int,
)
