package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.LineJoin
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Rect
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.Stroke

import kotlin.math.ceil
import kotlin.math.hypot

/** The plot rectangle, widened by half a curve's stroke on every side. */
internal fun curveClip(layout: PlotLayout, style: FigureStyle): Rect = (curvePt(style) / 2).let {
    // With a curve width of 2, each side moves out by 1 and the width grows by 2.
    Rect(layout.plot.x - it, layout.plot.y - it, layout.plot.width + 2 * it, layout.plot.height + 2 * it)
}

/**
 * A confidence band's fill: a tint of the series colour when it is the only
 * fit drawn, otherwise the colour made translucent.
 */
fun bandFill(color: Color, alone: Boolean): Color =
    if (alone) color.tint(0.22) else color.withOpacity(0.2)

/**
 * Rejects a fit with non-finite numbers, fewer than two points, an upside-down
 * band, or x values that do not strictly increase.
 */
fun checkFit(what: String, fit: FittedCurve?) {
    // A missing fit is accepted as is.
    fit ?: return
    val values = fit.points.flatMap { listOf(it.x, it.y) } +
        (fit.confidence + fit.prediction).flatMap { listOf(it.x, it.low, it.high) }
    // The finite check comes first because a NaN fails every comparison and would slip past the
    // upside-down test below.
    if (values.any { !it.isFinite() }) invalid("$what's curve has a place that is not a number")
    if (fit.points.size < 2) invalid("$what's curve has ${fit.points.size} places")
    if ((fit.confidence + fit.prediction).any { it.low > it.high }) invalid("$what's band is upside down")
    val xs = listOf(
        fit.points.map { it.x },
        fit.confidence.map { it.x },
        fit.prediction.map { it.x },
    )
    // Equal neighbouring x values count as out of order too. Each list is checked on its own, so
    // the band x values need not match the curve's.
    if (xs.any { list -> list.zipWithNext().any { (a, b) -> a >= b } }) {
        invalid("$what's curve does not run from left to right")
    }
}

fun FittedCurve.ys(): List<Double> =
    points.map { it.y } + (confidence + prediction).flatMap { listOf(it.low, it.high) }

fun FittedCurve.xs(): List<Double> =
    points.map { it.x } + (confidence + prediction).map { it.x }

/**
 * The scene nodes for the fitted curves: confidence bands first, then dashed
 * prediction bounds, then the curves themselves, all in one clipped group.
 */
internal fun fitNodes(fits: List<Pair<SeriesLook, FittedCurve?>>, layout: PlotLayout, style: FigureStyle): List<Node> {
    // Series without a fit are dropped here, so the "alone" tint below counts only fits that are
    // actually drawn.
    val drawn = fits.mapNotNull { (look, fit) -> fit?.let { look to it } }
    if (drawn.isEmpty()) return emptyList()
    fun BandPoint.at(y: Double) = layout.xAt(x) to layout.y(y)

    val children = buildList {
        for ((look, fit) in drawn) {
            // A band needs at least two places to enclose any area.
            if (fit.confidence.size <= 1) continue
            add(
                Shape(
                    "series-${look.index + 1}-confidence",
                    Path.polyline((fit.confidence.map { it.at(it.high) } + fit.confidence.reversed().map { it.at(it.low) }), closed = true),
                    bandFill(look.color, drawn.size == 1),
                    null,
                ),
            )
        }
        for ((look, fit) in drawn) {
            if (fit.prediction.size <= 1) continue
            val dash = Stroke(
                look.lineColor,
                style.linePt,
                join = LineJoin.Round,
                dash = listOf(style.linePt * 5, style.linePt * 4),
            )
            add(
                Group(
                    id = "series-${look.index + 1}-prediction",
                    children = listOf(
                        Shape(null, Path.polyline(fit.prediction.map { it.at(it.high) }), null, dash),
                        Shape(null, Path.polyline(fit.prediction.map { it.at(it.low) }), null, dash),
                    ),
                ),
            )
        }
        for ((look, fit) in drawn) {
            add(
                Shape(
                    "series-${look.index + 1}-curve",
                    Path.polyline(fit.points.map { layout.xAt(it.x) to layout.y(it.y) }),
                    null,
                    look.line.copy(join = LineJoin.Round),
                ),
            )
        }
    }
    // The clip is widened so a curve running along the plot's edge keeps its full stroke.
    return listOf(Group(id = "curves", children = children, clip = curveClip(layout, style)))
}

/** The points, plus extra ones along each straight segment, no more than [step] apart. */
fun along(points: List<Pair<Double, Double>>, step: Double = 4.0): List<Pair<Double, Double>> =
    points + points.zipWithNext().flatMap { (a, b) ->
        val pieces = ceil(hypot(b.first - a.first, b.second - a.second) / step).toInt()
        (1 until pieces).map {
            (a.first + (b.first - a.first) * it / pieces) to (a.second + (b.second - a.second) * it / pieces)
        }
    }

/** Plot-space points covered by the fitted curves and the ends of their bands. */
internal fun fitInk(fits: List<FittedCurve?>, layout: PlotLayout): List<Pair<Double, Double>> =
    fits.filterNotNull().flatMap { fit ->
        val bands = fit.confidence + fit.prediction
        (fit.points.map { layout.xAt(it.x) to layout.y(it.y) }).let { curve ->
            along(curve) + bands.flatMap { band ->
                listOf(band.low, band.high).map { y -> layout.xAt(band.x) to layout.y(y) }
            }
        }
    }

/**
 * A capped error bar from low to high when both are known and high is above low,
 * and the series' marker at the centre.
 */
internal fun meanNodes(x: Double, s: CenterAndError, look: SeriesLook, layout: PlotLayout, style: FigureStyle): List<Node> =
    buildList {
        val low = s.low
        val high = s.high
        if (low != null && high != null && high > low) {
            val cap = style.markerPt * 0.55
            add(Line(null, x, layout.y(low), x, layout.y(high), look.errorBar))
            // With a marker size of 10, each cap reaches 5.5 either side, 11 wide in all.
            for (y in listOf(high, low)) add(Line(null, x - cap, layout.y(y), x + cap, layout.y(y), look.errorBar))
        }
        // The marker is added after the bar, so it comes later in drawing order.
        add(look.dot.marker(x, layout.y(s.center), style))
    }

/** The series' marker at (x, y), inset and drawn in a lighter tint of its colour. */
internal fun lightDot(x: Double, y: Double, look: SeriesLook, style: FigureStyle): Node =
    look.dot.marker(x, y, style, share = 0.6).copy(fill = look.color.tint(0.55))
