/*
 * Describes a dose-response figure, which Figures sends to DoseResponse.frame.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scale.ScaleKind

/**
 * The x axis defaults to a log10 scale, and points are shown.
 */
data class DoseResponseSpec(
    val series: List<DoseSeries>,
    override val title: String? = null,
    val xAxis: AxisSpec = AxisSpec(scale = ScaleKind.Log10),
    val yAxis: AxisSpec = AxisSpec(),
    val showPoints: Boolean = true,
    val notes: List<String> = emptyList(),
) : FigureSpec
