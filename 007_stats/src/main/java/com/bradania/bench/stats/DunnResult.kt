package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * Pairwise Dunn post-hoc results, with the name of the p-value adjustment
 * recorded so a reader can tell which correction was applied.
 */
@Serializable
public data class DunnResult(
    val comparisons: List<DunnComparison>,
    val adjustment: String,
    val n: Int,
    val excluded: Int,
    val method: String,
) {
    public companion object {
        /**
         * Names the statistic described on DunnComparison: a tie-corrected z with two-sided
         * p-values.
         */
        public const val METHOD: String = "z_tie_corrected_two_sided"
    }
}
