/*
 * Serializable value holding one x position, its fitted value, and two low/high bound pairs.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class RegressionBandPoint(
    val x: Double,
    val fit: Double,
    val confLow: Double,
    val confHigh: Double,
    val predLow: Double,
    val predHigh: Double
)
