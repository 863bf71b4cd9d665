package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/** Result of a linear regression through the origin (`y = b·x`). */
@Serializable
data class OriginLineResult(
    /** Analysis method ID. */
    val method: String,
    /** Pairs used. */
    val n: Int,
    /** Pairs excluded. */
    val excluded: Int,
    /** Residual degrees of freedom. */
    val df: Int,
    /** Slope `b`. */
    val slope: RegressionCoefficient,
    /** Residual standard deviation. */
    val sigma: Double,
    /** R² for the no-intercept model. */
    val rSquared: Double,
    /** Adjusted R². */
    val adjustedRSquared: Double,
    /** R² about the y mean; may be null. */
    val rSquaredAboutMean: Double?,
    /** F statistic. */
    val f: Double,
    /** P-value for [f]. */
    val fP: Double,
    /** Requested confidence level for [slope]. */
    val confidence: Double,
    /** Sum of x². */
    val xSquares: Double,
)
