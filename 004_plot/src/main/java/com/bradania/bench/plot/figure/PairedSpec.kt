/*
 * FigureSpec for paired data: conditions plus subjects, with title, y-axis, x title, point
 * visibility, coloring and brackets all defaulted.
 */
package com.bradania.bench.plot.figure

data class PairedSpec(
    val conditions: List<PairedCondition>,
    val subjects: List<PairedSubject>,
    override val title: String? = null,
    val yAxis: AxisSpec = AxisSpec(),
    val xTitle: String? = null,
    val showPoints: Boolean = true,
    val colorBy: ColorBy = ColorBy.Group,
    val brackets: List<Bracket> = emptyList(),
) : FigureSpec
