package com.bradania.bench.plot.figure

/** One nested box cell: a sub-group box within a condition. */
data class CellKey(val condition: String, val group: String)
