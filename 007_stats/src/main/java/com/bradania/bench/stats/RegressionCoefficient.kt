/*
 * Serializable value holding a coefficient estimate with its se, t and p, plus a low/high
 * interval.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class RegressionCoefficient(
    val estimate: Double,
    val se: Double,
    val t: Double,
    val p: Double,
    val ciLow: Double,
    val ciHigh: Double
)
