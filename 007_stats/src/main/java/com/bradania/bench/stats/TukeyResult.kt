/*
 * Serializable record of a comparison run's settings, group counts and means, comparisons and
 * excluded count.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses property names as keys, so renaming one changes the encoded
 * format.
 */
@Serializable
data class TukeyResult(
    val method: String,
    val confLevel: Double,
    val df: Int,
    val mse: Double,
    val critical: Double,
    val n: List<Int>,
    val means: List<Double>,
    val comparisons: List<TukeyComparison>,
    val excluded: Int,
)
