/*
 * Serializable record of a group label, its size, and observed and expected values.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class LogRankGroup(
    val group: String,
    val n: Int,
    val observed: Double,
    val expected: Double,
)
