package com.bradania.bench.stats

/**
 * Values arranged into labelled groups, with the number of values excluded.
 */
internal data class Grouped(
    val labels: List<String>,
    val groups: List<DoubleArray>,
    val excluded: Int,
) {
    /**
     * Counts only the values kept in groups; excluded values are not added back.
     */
    val n: Int get() = groups.sumOf { it.size }

    /** All groups joined into one array, in group order. */
    fun pooled(): DoubleArray = groups.fold(DoubleArray(0)) { acc, g -> acc + g }
}
