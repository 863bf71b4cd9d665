/*
 * Holds a serializable summary of a two-way analysis of variance, with factor levels, cell counts,
 * per-factor terms and residual figures.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * The serialization plugin needs AnovaTerm to be serializable too; the interaction term is
 * nullable, so results without one still serialize.
 */
@Serializable
data class TwoWayAnovaResult(
    val method: String,
    val n: Int,
    val excluded: Int,
    val levelsA: List<String>,
    val levelsB: List<String>,
    val cellCounts: List<List<Int>>,
    val a: AnovaTerm,
    val b: AnovaTerm,
    val interaction: AnovaTerm?,
    val residualDf: Int,
    val residualSumSq: Double,
    val residualMeanSq: Double,
)
