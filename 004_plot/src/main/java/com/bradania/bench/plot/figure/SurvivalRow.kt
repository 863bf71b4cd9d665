package com.bradania.bench.plot.figure

/** One survival step: time, at-risk count, survival with optional [low]/[high] bounds, and censored count. */
data class SurvivalRow(val time: Double, val atRisk: Int, val survival: Double,
                       val low: Double? = null, val high: Double? = null, val censored: Int = 0)
