package com.bradania.bench.plot.figure

/** Median and quartiles. */
data class Quartiles(val q1: Double, val median: Double, val q3: Double)
