package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * A complete many-to-one analysis: one [DunnettComparison] per compared group against the
 * control group.
 */
@Serializable
data class DunnettResult(
    val method: String,
    /** The control group's display label. */
    val control: String,
    /** The control group's sample count. */
    val controlN: Int,
    /** The number of results analyzed. */
    val n: Int,
    /** The number of results the analysis excluded. */
    val excluded: Int,
    /** The degrees of freedom of the shared pooled deviation. */
    val df: Int,
    /** The pooled residual standard deviation. */
    val sigma: Double,
    /** The requested family-wise confidence level. */
    val confidence: Double,
    /** The critical value of the test statistic. */
    val criticalValue: Double,
    /** The treatment groups compared against [control]. */
    val comparisons: List<DunnettComparison>,
)
