package com.bradania.bench.plot.figure

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.LineCap
import com.bradania.bench.plot.scene.Marker
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Rect
import com.bradania.bench.plot.scene.RectNode
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.text.FontSet
import kotlin.math.abs
import kotlin.math.max

/**
 * Individual points, one column per group, with an optional bar growing from the baseline and
 * the group's centre and error bar drawn on top.
 */
public object ColumnScatter {

    public fun draw(
        spec: ColumnScatterSpec,
        style: FigureStyle,
        fonts: FontSet,
    ): Figure = Figures.draw(spec, style, fonts)

    internal fun frame(
        spec: ColumnScatterSpec,
        style: FigureStyle,
        fonts: FontSet,
        warnings: MutableList<Warning>,
    ): Frame {
        val points = spec.groups.map { it.points }
        checkGroups(points)
        for (g in spec.groups) checkSummary(g.points.key, g.summary)
        // Fail early: with points hidden and no centre in any group, every column would be empty.
        if (!spec.showPoints && spec.groups.all { it.summary == null }) {
            fail(PlotException.Reason.InvalidSpec,
                "the points are hidden and no group has a centre: nothing would be drawn")
        }
        val look = PointLook(style, points, spec.colorBy)
        // Hidden points are left out of the extent, so the axis range follows only what is drawn,
        // including error bar ends.
        val extents = spec.groups.map { g ->
            extent((if (spec.showPoints) g.points.values else emptyList()) + g.summary.drawn())
        }
        return Frame(
            style = style,
            fonts = fonts,
            title = spec.title,
            xTitle = spec.xTitle,
            yAxis = spec.yAxis,
            yExtent = wholeExtent(extents),
            includeZero = true,
            xAxis = NameAxis(points.map { it.label }, extents = extents,
                brackets = columnBrackets(spec.brackets, points.map { it.key })),
            legend = if (spec.showPoints) look.legend() else emptyList(),
            notes = spec.notes,
            inked = { layout -> columnInk(layout, extents, spec.bar) },
            hidden = { layout ->
                if (spec.showPoints) {
                    // Counts the shown points that fall outside the tick scale and so are not
                    // visible; zero when points are hidden.
                    points.sumOf { g -> g.values.count { !layout.ticks.scale.contains(it) } }
                } else 0
            },
            drawData = { layout ->
                val half = halfWidth(layout, style)
                spec.groups.mapIndexed { i, g ->
                    val id = "group-${i + 1}"
                    // The node order in columnNodes sets the stacking: bar at the back, points
                    // next, centre and error bar on top.
                    Group(id, columnNodes(id, layout, i, half, look.groupColor(i), g, spec.bar, style) {
                        if (spec.showPoints)
                            pointNodes(id, layout, i, g.points.key, g.points.values, spec.placement, style, warnings,
                                { n, x, y -> look.marker(i, n, x, y) })
                        else null
                    })
                }
            },
        )
    }

    /**
     * The nodes of one column: the bar when asked for and a centre exists, then the points, then
     * the centre with its error bar.
     */
    internal fun columnNodes(
        id: String,
        layout: PlotLayout,
        column: Int,
        half: Double,
        color: Color,
        g: ScatterGroup,
        bar: Boolean,
        style: FigureStyle,
        points: () -> Node?,
    ): List<Node> {
        val nodes = mutableListOf<Node>()
        // A bar needs a centre for its height, so a group without a summary gets no bar even when
        // bars are on.
        if (bar && g.summary != null) nodes.add(bar(id, layout, column, half, g.summary.center, color, style))
        points()?.let { nodes.add(it) }
        g.summary?.let { nodes.add(summary(id, layout, layout.x(column), half, it, bar, style)) }
        return nodes
    }

    /** Half the column width in points, bounded by the slot and by the text size. */
    internal fun halfWidth(layout: PlotLayout, style: FigureStyle): Double =
        minOf(layout.slot * 0.32, style.textPt * 2.6)

    /** The bar of one column, from the baseline up to the centre clamped to the scale. */
    private fun bar(
        id: String,
        layout: PlotLayout,
        column: Int,
        half: Double,
        center: Double,
        color: Color,
        style: FigureStyle,
    ): Node {
        val y0 = layout.baseline
        // Clamping keeps the bar inside the plot when the centre lies beyond the scale.
        val y1 = layout.y(center.coerceIn(layout.ticks.scale.min, layout.ticks.scale.max))
        // The baseline may lie above or below the centre, so minOf and abs keep the rectangle's
        // height positive.
        return RectNode("$id-bar", Rect(layout.x(column) - half, minOf(y0, y1), 2 * half, abs(y1 - y0)),
            barFill(color), Stroke(Color.black, style.linePt))
    }

    /**
     * The centre and its error bar. The error bar is drawn only when both ends are given and the
     * high end lies above the low one. Without a bar the centre is a short line; over a bar it is
     * a thin line across the column, drawn only when markers have a halo and the centre is in range.
     */
    internal fun summary(
        id: String,
        layout: PlotLayout,
        x: Double,
        half: Double,
        s: CenterAndError,
        overBar: Boolean,
        style: FigureStyle,
    ): Group {
        val stroke = Stroke(Color.black, style.linePt)
        val nodes = mutableListOf<Node>()
        // The error bar is skipped when an end is missing or the high end is not above the low
        // one.
        if (s.low != null && s.high != null && s.high > s.low) {
            // Example: half 10 gives caps reaching 3 on each side of x.
            val cap = half * 0.3
            val y0 = layout.y(s.low)
            val y1 = layout.y(s.high)
            nodes.add(Line(null, x, y0, x, y1, stroke.copy(cap = LineCap.Square)))
            nodes.add(Line(null, x - cap, y1, x + cap, y1, stroke))
            nodes.add(Line(null, x - cap, y0, x + cap, y0, stroke))
        }
        val y = layout.y(s.center)
        if (!overBar) {
            nodes.add(Line("$id-center", x - half * 0.6, y, x + half * 0.6, y, stroke.copy(widthPt = curvePt(style))))
        } else if (style.markerHaloPt > 0 && layout.ticks.scale.contains(s.center)) {
            nodes.add(Line("$id-center", x - half, y, x + half, y, stroke))
        }
        return Group("$id-summary", nodes)
    }
}

/** The fill of a bar: the group colour, tinted. */
internal fun barFill(color: Color): Color = color.tint(0.45)

/**
 * The points of one group in column [column], spread sideways by the spec's [placement]. A
 * warning is added when they do not fit side by side.
 */
internal fun pointNodes(
    id: String,
    layout: PlotLayout,
    column: Int,
    key: String,
    values: List<Double>,
    placement: PointPlacement,
    style: FigureStyle,
    warnings: MutableList<Warning>,
    marker: (series: Int, xPt: Double, yPt: Double) -> Marker,
): Group {
    val ys = values.map(layout::y)
    // Points may spread up to 45% of the slot, less half a marker, so marker edges stay in the
    // column. Example: slot 40, marker 6 gives 15. The limit never goes below 0.
    val limit = max(0.0, layout.slot * 0.45 - style.markerPt / 2)
    val placed = when (placement) {
        // Spacing slightly over one marker leaves a small gap between neighbours.
        PointPlacement.Swarm -> Swarm.place(ys, style.markerPt * 1.06, limit)
        is PointPlacement.Jitter ->
            Jitter.place(key, ys.size, placement.seed, minOf(limit, style.markerPt * 3))
    }
    // Every squeezed group adds its own warning, so several groups give repeated entries.
    if (placed.squeezed) {
        warnings.add(Warning(
            code = "points_overlap",
            message = "Some groups have more points than fit side by side; they overlap. "
                + "Smaller points, a wider figure or a box or violin would show them better."))
    }
    val x = layout.x(column)
    return Group("$id-points", ys.mapIndexed { i, y -> marker(i, x + placed.offsets[i], y) })
}
