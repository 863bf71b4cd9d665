package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scale.ScaleKind

/**
 * Per-axis controls.
 */
data class AxisSpec(
    val title: String? = null,
    val scale: ScaleKind = ScaleKind.Linear,
    val min: Double? = null,
    val max: Double? = null,
    val ticksEvery: Double? = null,
)
