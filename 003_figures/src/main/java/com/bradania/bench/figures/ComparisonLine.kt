/*
 * Holds one serializable comparison of one Place against another, with its statistic and p.
 */
package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent when decoding; statistic and p must be present.
 */
@Serializable
data class ComparisonLine(
    val of: Place,
    val against: Place,
    val difference: Double? = null,
    val low: Double? = null,
    val high: Double? = null,
    val statistic: Statistic,
    val p: Double,
    val pUnadjusted: Double? = null,
)
