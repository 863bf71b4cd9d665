package com.bradania.bench.figures

import com.bradania.bench.stats.KaplanMeierResult
import kotlinx.serialization.Serializable

/**
 * The computed results: the [CellResult] matrix, followed by the optional
 * statistics blocks.
 *
 * [cells] is always present; each of the other blocks defaults to null or
 * empty when it is absent.
 *
 * [refusals] lists the statistics that were refused rather than computed.
 */
@Serializable
data class Computed(
    val cells: List<CellResult>,
    val subjects: SubjectCount? = null,
    val test: TestOutcome? = null,
    val fits: List<FitOutcome> = emptyList(),
    val survival: KaplanMeierResult? = null,
    val refusals: List<Refusal> = emptyList(),
)
