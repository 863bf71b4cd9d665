package com.bradania.bench.figures

import com.bradania.bench.stats.SpearmanResult
import kotlinx.serialization.Serializable

/** Spearman correlation within one [series]. */
@Serializable
data class SeriesSpearman(
    /** The series name, or `null` if there is none. */
    val series: String?,
    val result: SpearmanResult,
)
