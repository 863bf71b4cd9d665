package com.bradania.bench.plot.figure

/** Time course figure. */
data class TimeCourseSpec(
    val series: List<TimeSeries>,
    override val title: String? = null,
    val xAxis: AxisSpec = AxisSpec(),
    val yAxis: AxisSpec = AxisSpec(),
    val showPoints: Boolean = true,
    val notes: List<String> = emptyList(),
) : FigureSpec
