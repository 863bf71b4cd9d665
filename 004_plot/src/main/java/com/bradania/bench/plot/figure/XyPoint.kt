package com.bradania.bench.plot.figure

/** One point of a curve or series. */
data class XyPoint(val x: Double, val y: Double)
