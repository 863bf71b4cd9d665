package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scale.Strict

/**
 * Where a curve is sampled, evenly on a linear or on a logarithmic axis.
 */
object CurvePlaces {
    const val COUNT = 121

    fun evenly(from: Double, to: Double, count: Int = COUNT): List<Double> {
        // Written as !(from < to) so a NaN end fails too.
        if (!(from < to) || count < 2) invalid("no curve from $from to $to")
        // The last point is exactly to. From 0 to 1 with 121 points, the steps are 1/120.
        return List(count) { if (it == count - 1) to else from + (to - from) * it / (count - 1) }
    }

    fun evenlyLog(from: Double, to: Double, count: Int = COUNT): List<Double> {
        // from must be positive to have a logarithm.
        if (!(from > 0.0) || !(from < to) || count < 2) invalid("no curve from $from to $to on a logarithmic axis")
        val f = Strict.log10(from)
        val t = Strict.log10(to)
        // The two ends are the exact values asked for, not recomputed through log and pow.
        return List(count) { i -> if (i == 0) from else if (i == count - 1) to else Strict.pow(10.0, f + (t - f) * i / (count - 1)) }
    }
}
