/*
 * Holds one fitted straight-line regression as a serializable value: coefficient pair, fit
 * statistics, and the x mean and sum of squares.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires RegressionCoefficient to be serializable too, since intercept and
 * slope are encoded as nested objects.
 */
@Serializable
data class LinearRegressionResult(
    val method: String,
    val n: Int,
    val excluded: Int,
    val df: Int,
    val intercept: RegressionCoefficient,
    val slope: RegressionCoefficient,
    val sigma: Double,
    val rSquared: Double,
    val adjustedRSquared: Double,
    val f: Double,
    val fP: Double,
    val confidence: Double,
    val xMean: Double,
    val xSumSquares: Double,
)
