package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * Full result: per-cell means, every family's pairwise comparisons and the fit meta.
 */
@Serializable
data class TwoWayComparisonsResult(
    val scope: TwoWayComparisons.Scope,
    val method: TwoWayComparisons.Method,
    val family: TwoWayComparisons.Family,
    val confidence: Double,
    val n: Int,
    val excluded: Int,
    /** Error degrees of freedom. */
    val df: Int,
    /** Mean-square error. */
    val mse: Double,
    val cells: List<CellMean>,
    val families: List<ComparisonFamily>,
)
