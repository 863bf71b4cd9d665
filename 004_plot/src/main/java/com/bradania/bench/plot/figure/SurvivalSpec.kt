package com.bradania.bench.plot.figure

/**
 * A survival curve figure. The y-axis is either a fraction (0..1) or a percentage, which [percent] controls.
 */
data class SurvivalSpec(
    val series: List<SurvivalSeries>,
    override val title: String? = null,
    val xAxis: AxisSpec = AxisSpec(),
    val yAxis: AxisSpec = AxisSpec(),
    val percent: Boolean = true,
    val showCensored: Boolean = true,
    val showBand: Boolean = false,
    val showAtRisk: Boolean = true,
    val atRiskTitle: String = "No. at risk",
    val notes: List<String> = emptyList(),
) : FigureSpec
