package com.bradania.bench.plot.figure

/**
 * Either bound may be null on its own, so a figure can carry one-sided or absent error.
 */
data class CenterAndError(
    val center: Double,
    /** lower/upper bound; null = unknown */
    val low: Double? = null,
    val high: Double? = null,
)
