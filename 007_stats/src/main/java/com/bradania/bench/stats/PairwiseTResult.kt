/*
 * Serializable record of pairwise t-test results: group counts and means, pooled SD, degrees of
 * freedom, comparisons.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class PairwiseTResult(
    val method: String,
    val confidence: Double,
    val df: Int,
    val pooledSd: Double,
    val n: List<Int>,
    val means: List<Double>,
    val comparisons: List<PairwiseComparison>,
    val excluded: Int,
)
