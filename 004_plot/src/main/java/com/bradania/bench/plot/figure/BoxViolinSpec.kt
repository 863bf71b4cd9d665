package com.bradania.bench.plot.figure

/**
 * A box or violin figure over [groups].
 * [brackets] compare groups by label.
 */
data class BoxViolinSpec(
    val groups: List<BoxGroup>,
    override val title: String? = null,
    val yAxis: AxisSpec = AxisSpec(),
    val xTitle: String? = null,
    val shape: BoxShape = BoxShape.Box,
    val whiskers: Whiskers = Whiskers.Tukey,
    val showPoints: Boolean = true, // raw points drawn over the box
    val colorBy: ColorBy = ColorBy.Group,
    /** how the points are placed */
    val placement: PointPlacement = PointPlacement.Swarm,
    val brackets: List<Bracket> = emptyList(),
    /** free-text notes attached to the figure */
    val notes: List<String> = emptyList(),
) : FigureSpec
