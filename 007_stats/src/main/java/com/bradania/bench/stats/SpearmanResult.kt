package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/** Spearman rank correlation result with its p-value and method. */
@Serializable
data class SpearmanResult(
    val rho: Double, val s: Double, val pValue: Double,
    val method: String, val n: Int, val excluded: Int,
)
