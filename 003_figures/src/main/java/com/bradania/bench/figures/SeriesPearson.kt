package com.bradania.bench.figures

import com.bradania.bench.stats.PearsonResult
import kotlinx.serialization.Serializable

/** Pearson correlation within one [series]. */
@Serializable
data class SeriesPearson(
    /** The series name, or `null` if there is none. */
    val series: String?,
    val result: PearsonResult,
)
