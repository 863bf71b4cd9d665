/*
 * Serializable record of one sample's statistics: counts, mean, spread, confidence interval and
 * five-number quartile summary.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class Summary(
    val n: Int,
    val excluded: Int,
    val mean: Double,
    val sd: Double,
    val sem: Double,
    val confidence: Double,
    val ciLow: Double,
    val ciHigh: Double,
    val min: Double,
    val q1: Double,
    val median: Double,
    val q3: Double,
    val max: Double,
) {
    companion object {
        /**
         * A companion constant, not a constructor property, so serialized output never includes
         * it.
         */
        const val QUARTILE_METHOD = "type7"
    }
}
