package com.bradania.bench.plot.figure

/** One cell of a [GroupedSeries]: the kept values, plus an optional average-and-spread `summary`. */
data class GroupedCell(val values: List<Double>, val summary: CenterAndError? = null)
