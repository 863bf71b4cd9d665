package com.bradania.bench.plot.figure

/** One x of a band, from [low] to [high]. */
data class BandPoint(val x: Double, val low: Double, val high: Double)
