/*
 * Carries one signed-rank test outcome as an immutable, serializable value.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * Fields are stored exactly as passed in, with no range or consistency checks.
 */
@Serializable
data class SignedRankResult(
    val alternative: Alternative,
    val v: Double,
    val pValue: Double,
    val method: String,
    val n: Int,
    val zeros: Int,
    val excluded: Int,
)
