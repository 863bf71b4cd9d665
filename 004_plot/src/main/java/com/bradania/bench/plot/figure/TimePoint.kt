package com.bradania.bench.plot.figure

/** One point in time, with an optional [summary] and its raw [values]. */
data class TimePoint(
    val time: Double,
    val summary: CenterAndError? = null,
    val values: List<Double> = emptyList(),
)
