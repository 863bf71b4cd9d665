package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scale.ScaleKind
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.text.FontSet

/** Dose-response curves as a shared frame: doses on a linear or log axis against responses, with fitted curves. */
internal object DoseResponse {

    fun frame(spec: DoseResponseSpec, style: FigureStyle, fonts: FontSet): Frame {
        checkNames("series", spec.series.map { it.key to it.label })
        for (series in spec.series) {
            val where = "series \"${series.key}\""
            checkValues(where, series.points.flatMap { it.values + it.dose } +
                listOfNotNull(series.fitAtZero, series.ec50?.dose, series.ec50?.response))
            series.points.forEach { checkSummary(series.key, it.summary) }
            checkFit("series \"${series.key}\"", series.fit)
            // With points hidden, a dose that has replicates but no summary would leave those
            // values undrawn, so the spec is rejected here rather than losing data silently.
            if (!spec.showPoints && series.points.any { it.summary == null && it.values.isNotEmpty() }) {
                invalid("the points of series \"${series.key}\" are hidden and a dose has no centre: it would not be drawn")
            }
        }
        val ladder = spec.xAxis.scale == ScaleKind.Linear
        // A point only defines the axes if it is drawn.
        val points = spec.series.flatMap { it.points }.filter { it.shownValues(spec).isNotEmpty() }
        val fits = spec.series.map { it.fit }
        val xRange = (points.map { it.dose } + fits.flatMap { it?.xs() ?: emptyList() })
            .also { values ->
                // A negative dose cannot be drawn on a logarithmic axis at all.
                if (!ladder && values.any { it < 0.0 })
                    // The check covers the fitted curve's x values as well as the observed doses.
                    invalid("a dose below zero cannot be drawn on a logarithmic axis; are the doses logarithms already (dose_is_log)?")
            }
            .let { raw ->
                val plotted = if (ladder) raw else raw.filter { it > 0.0 }
                wholeExtent(listOf(extent(plotted)))
            }
        // On a logarithmic axis a drawn zero dose gets a place of its own.
        val zeroPlace = !ladder && points.any { it.dose == 0.0 }
        val yRange = wholeExtent(listOf(extent(points.flatMap { it.shownValues(spec) } +
            fits.flatMap { it?.ys() ?: emptyList<Double>() })))
        val zero = nearZero(yRange.start, yRange.endInclusive)
        val seriesStyles = spec.series.mapIndexed { i, series -> SeriesLook(i, series.color, style) }

        return Frame(
            style = style, fonts = fonts,
            spec.title, spec.xAxis.title, spec.yAxis, yRange, zero,
            xAxis = ValueAxis(spec.xAxis, xRange, ladder && nearZero(xRange.start, xRange.endInclusive), zeroPlace = zeroPlace),
            legend = seriesLegend(spec.series.map { it.label }, seriesStyles) { i, look ->
                when {
                    // Series without a fit show only their dot in the legend. Fitted series show
                    // the line with the dot.
                    spec.series[i].fit == null -> look.dot
                    else -> Sample.Stretch(look.line, look.dot)
                }
            },
            notes = spec.notes,
            inked = { curveNodes(points, fits, spec, it) },
            hidden = { drawnMarks(points, spec, it) },
            drawData = { annotationNodes(spec, seriesStyles, fits, style, zeroPlace, !ladder, it) },
        )
    }

    /** The values a point draws: every replicate, or only its summary when points are hidden. */
    private fun DosePoint.shownValues(spec: DoseResponseSpec): List<Double> =
        if (spec.showPoints) values else summary.drawn()

    /** The ink: drawn observations, the fitted curves and any EC50 reference line down to the plot bottom. */
    private fun curveNodes(
        points: List<DosePoint>, fits: List<FittedCurve?>, spec: DoseResponseSpec, layout: PlotLayout,
    ): List<Pair<Double, Double>> {
        val dots = points.flatMap { point ->
            point.shownValues(spec).map { layout.xAt(point.dose) to layout.y(it) }
        }
        val reach = dots + fitInk(fits, layout)
        val ec50 = spec.series.mapNotNull { it.ec50 }
            .flatMap { along(listOf(layout.xAt(it.dose) to layout.y(it.response), layout.xAt(it.dose) to layout.plot.bottom)) }
        return reach + ec50
    }

    /** Counts the drawn values that fall outside the plot. */
    private fun drawnMarks(points: List<DosePoint>, spec: DoseResponseSpec, layout: PlotLayout): Int =
        points.sumOf { point -> point.shownValues(spec).count { !layout.shows(point.dose, it) } }

    private fun annotationNodes(
        spec: DoseResponseSpec, looks: List<SeriesLook>, fits: List<FittedCurve?>,
        style: FigureStyle, zeroPlace: Boolean, logX: Boolean, layout: PlotLayout,
    ): List<Node> {
        val nodes = mutableListOf<Node>()

        // An EC50 at a non-positive dose has no place on a log axis; a mark outside the plot is skipped.
        spec.series.forEachIndexed { i, series ->
            series.ec50?.let { kept -> if (kept.dose > 0.0 || !logX) kept else null }
                ?.takeIf { layout.shows(it.dose, it.response) }?.let { mark ->
                    nodes += Line(
                        "series-${i + 1}-ec50",
                        layout.xAt(mark.dose), layout.y(mark.response),
                        layout.xAt(mark.dose), layout.plot.bottom,
                        Stroke(
                            color = looks[i].lineColor, widthPt = style.linePt,
                            dash = listOf(style.linePt * 4, style.linePt * 3),
                        ),
                    )
                }
        }
        // The order of the list is EC50 lines, fitted curves, the lines at zero, then the point
        // groups.
        nodes += fitNodes(looks.zip(fits), layout, style)

        // The fit's value at zero dose, as a short line across the zero place.
        if (zeroPlace) {
            val half = (layout.zeroEnd - layout.plot.x) * 0.42
            spec.series.forEachIndexed { i, series ->
                series.fitAtZero?.takeIf { layout.ticks.scale.contains(it) }?.let { value ->
                    val y = layout.y(value)
                    nodes += Line(
                        "series-${i + 1}-curve-at-zero",
                        layout.xAt(0.0) - half, y, layout.xAt(0.0) + half, y, looks[i].line,
                    )
                }
            }
        }

        // The points of each series: every value, or the summary where points are hidden.
        val groups = spec.series.mapIndexed { i, series ->
            Group(
                "series-${i + 1}-points",
                series.points.flatMap { point ->
                    val x = layout.xAt(point.dose)
                    val summary = point.summary
                    when {
                        spec.showPoints -> point.values.map {
                            looks[i].dot.marker(x, layout.y(it), style)
                        }
                        // Without shown points, only the summary is drawn for the dose.
                        summary != null -> meanNodes(x, summary, looks[i], layout, style)
                        else -> emptyList()  // nothing to draw for this dose
                    }
                },
            )
        }
        return nodes + groups
    }
}
