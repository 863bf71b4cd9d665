package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * Result of a Kruskal-Wallis rank-sum test.
 *
 * Holds the test `statistic`, its degrees of freedom `df`, the `pValue`,
 * the number of observations `n`, the number of `groups`, the `excluded`
 * count and a `method` identifier.
 */
@Serializable
data class KruskalWallisResult(
    val statistic: Double,
    val df: Int,
    val pValue: Double,
    val n: Int,
    val groups: Int,
    val excluded: Int,
    val method: String
) {
    /**
     * METHOD is a compile-time constant copied into every class that reads it, so changing it
     * requires recompiling those classes.
     */
    companion object {
        /**
         * Method identifier for a tie-corrected chi-squared result.
         */
        const val METHOD = "chi_squared_tie_corrected"
    }
}
