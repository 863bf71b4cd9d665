@file:JvmName("ColumnScatterKt")

package com.bradania.bench.plot.figure

import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Marker
import kotlin.math.max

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
