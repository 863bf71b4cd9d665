package com.bradania.bench.plot.figure

import kotlin.ranges.ClosedFloatingPointRange

/** Resolved x-axis. */
internal class ValueAxis(
    val spec: AxisSpec,
    val extent: ClosedFloatingPointRange<Double>,
    val includeZero: Boolean,
    val zeroPlace: Boolean = false,
) : XAxis
