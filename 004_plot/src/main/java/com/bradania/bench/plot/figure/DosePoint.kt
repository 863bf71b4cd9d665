package com.bradania.bench.plot.figure

/** One dose with its replicate values and an optional summary. */
data class DosePoint(
    val dose: Double,
    /** Replicates. */
    val values: List<Double> = emptyList(),
    val summary: CenterAndError? = null,
)
