package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/** One group's Kaplan-Meier curve: the steps plus the group's
 *  median and its lower and upper bounds. */
@Serializable
data class KmCurve(
    val group: String,
    val n: Int,
    val events: Int,
    val steps: List<KmStep>,
    val median: Double?,
    val medianLower: Double?,
    val medianUpper: Double?,
)
