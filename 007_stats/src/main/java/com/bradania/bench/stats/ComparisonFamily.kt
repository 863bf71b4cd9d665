package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * A block of pairwise comparisons tested against one critical t.
 *
 * [within] is optional and may be null.
 */
@Serializable
data class ComparisonFamily(
    val within: String?,
    val means: Int,
    val criticalT: Double,
    val comparisons: List<CellComparison>,
)
