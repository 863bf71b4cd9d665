/*
 * Serializable per-cell result holding place, optional x, count, summary and centre.
 */
package com.bradania.bench.figures

import com.bradania.bench.stats.Summary
import kotlinx.serialization.Serializable

@Serializable
data class CellResult(
    val place: Place,
    val x: Double? = null,
    val n: Int,
    val summary: Summary?,
    val centre: Centre?,
)
