package com.bradania.bench.plot.scale

/**
 * The ticks of one axis, resolved into plain data: which values carry a numbered major tick and
 * which are bare minor marks.
 */
data class AxisTicks(
    val scale: AxisScale,
    val major: List<Tick>,
    val minor: List<Double>,
    /** Values carrying a major tick without a label. */
    val unnumbered: List<Double> = emptyList(),
)
