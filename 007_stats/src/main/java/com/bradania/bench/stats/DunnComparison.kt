package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * Post-hoc Dunn pairwise comparison between two groups.
 */
@Serializable
public data class DunnComparison(
    val first: String,
    val second: String,
    /** Two-sided z statistic (tie-corrected). */
    val z: Double,
    /** Unadjusted two-sided p-value. */
    val pValue: Double,
    /** p-value after [DunnResult.adjustment] across all pairwise comparisons. */
    val pAdjusted: Double,
)
