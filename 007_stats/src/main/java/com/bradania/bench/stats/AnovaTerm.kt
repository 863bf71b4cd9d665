package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * One term of a two-way ANOVA table, tested against the residual mean square of
 * [TwoWayAnovaResult]. Property names are the serialized keys.
 */
@Serializable
data class AnovaTerm(
    val df: Int,
    val sumSq: Double,
    val meanSq: Double,
    val f: Double,
    val p: Double,
)
