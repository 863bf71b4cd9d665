/*
 * Immutable serializable result holding the alternative, w, p-value, method label, nX, nY and
 * excluded count.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class RankSumResult(
    val alternative: Alternative,
    val w: Double,
    val pValue: Double,
    val method: String,
    val nX: Int,
    val nY: Int,
    val excluded: Int,
)
