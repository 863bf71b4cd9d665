package com.bradania.bench.plot.figure

/** A grouped comparison: conditions (x) × series (one color each), per-cell points, bars, or brackets. */
data class GroupedSpec(
    val conditions: List<GroupedCondition>,
    val groups: List<GroupedSeries>,
    override val title: String? = null,
    val yAxis: AxisSpec = AxisSpec(),
    val xTitle: String? = null,
    val showPoints: Boolean = true,
    /** A bar (grouped bars) instead of points (dodged strips). */
    val bar: Boolean = false,
    /** Where per-cell points sit; Swarm by default. */
    val placement: PointPlacement = PointPlacement.Swarm,
    val brackets: List<CellBracket> = emptyList(),
) : FigureSpec
