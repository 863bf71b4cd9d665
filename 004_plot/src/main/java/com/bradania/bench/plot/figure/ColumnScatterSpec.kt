package com.bradania.bench.plot.figure

/**
 * A column figure that shows the points of each [ScatterGroup], optionally with a
 * bar behind them ([bar]), laid out according to [placement] and coloured by [colorBy].
 */
public data class ColumnScatterSpec(
    public val groups: List<ScatterGroup>,
    override val title: String? = null,
    public val yAxis: AxisSpec = AxisSpec(),
    public val xTitle: String? = null,
    public val showPoints: Boolean = true,
    public val bar: Boolean = false,
    public val colorBy: ColorBy = ColorBy.Group,
    public val placement: PointPlacement = PointPlacement.Swarm,
    public val brackets: List<Bracket> = emptyList(),
    public val notes: List<String> = emptyList(),
) : FigureSpec
