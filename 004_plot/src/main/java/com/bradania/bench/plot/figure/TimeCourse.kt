/*
 * Builds the Frame for a time-course figure: every series is checked first, its points are sorted
 * by time, and the x and y extents are taken only from values that will actually be drawn. The
 * sorted series list, the drawn points and the per-series looks are then captured by the inked,
 * hidden and drawData lambdas. Those lambdas run later against a layout and turn the same data
 * into positions, a count of hidden values, and scene groups.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.LineJoin
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.text.FontSet

/** A time course: one line per series through the mean of each time point. */
object TimeCourse {

    internal fun frame(
        spec: TimeCourseSpec,
        style: FigureStyle,
        fonts: FontSet,
    ): Frame {
        // Each series is checked by its key and label pair before anything is sorted or drawn.
        checkNames("series", spec.series.map { it.key to it.label })
        spec.series.forEach { series ->
            val scope = "series \"${series.key}\""
            // The time is checked together with the raw values, so a bad time fails just like a
            // bad value.
            checkValues(scope, series.points.flatMap { it.values + it.time })
            // A repeated time fails the whole figure: two points at time 3.0 in series "a" give
            // "series "a" has the time 3.0 twice".
            series.points.groupBy { it.time }.forEach { (time, group) ->
                if (group.size > 1) invalid("series \"${series.key}\" has the time $time twice")
            }
            series.points.forEach { checkSummary(series.key, it.summary) }
        }
        // Every series' points ordered by time.
        val series = spec.series.map { it.copy(points = it.points.sortedBy(TimePoint::time)) }
        // A point whose frameValues list is empty does not count toward the extents below.
        val drawn = series.flatMap { it.points }.filter { it.frameValues(spec).isNotEmpty() }
        // Both extents come from drawn points only, so hidden raw values do not widen the axes.
        val xRange = wholeExtent(listOf(extent(drawn.map(TimePoint::time))))
        val yRange = wholeExtent(listOf(extent(drawn.flatMap { it.frameValues(spec) })))
        // Looks are matched to series by index, and drawData reads looks[index] with the same
        // index.
        val looks = series.mapIndexed { index, it -> SeriesLook(index, it.color, style) }
        return Frame(
            style = style,
            fonts = fonts,
            title = spec.title,
            xTitle = spec.xAxis.title,
            yAxis = spec.yAxis,
            yExtent = yRange,
            includeZero = nearZero(yRange.start, yRange.endInclusive),
            xAxis = ValueAxis(spec.xAxis, xRange, nearZero(xRange.start, xRange.endInclusive)),
            legend = seriesLegend(series.map(TimeSeries::label), looks) { _, look ->
                Sample.Stretch(look.line, look.dot)
            },
            notes = spec.notes,
            inked = { layout ->
                drawn.flatMap { p ->
                    p.frameValues(spec).map { layout.xAt(p.time) to layout.y(it) }
                } + series.flatMap { s ->
                    along(s.frameMeans().map { layout.xAt(it.time) to layout.y(it.summary!!.center) })
                }
            },
            hidden = { layout ->
                drawn.sumOf { p ->
                    p.frameValues(spec).count { !layout.shows(p.time, it) }
                }
            },
            drawData = { layout ->
                // Raw values per series, only when points are shown.
                val points = if (spec.showPoints) series.mapIndexedNotNull { index, it ->
                    val dots = it.points.flatMap { p ->
                        p.values.map { lightDot(layout.xAt(p.time), layout.y(it), looks[index], style) }
                    }
                    // A series with no raw values gets no points group at all.
                    if (dots.isEmpty()) null else Group("series-${index + 1}-points", dots)
                } else emptyList()
                // The connecting line beneath the means, through the drawable means only.
                val lines = series.mapIndexedNotNull { index, it ->
                    val across = it.frameMeans().map { layout.xAt(it.time) to layout.y(it.summary!!.center) }
                    // A line needs at least two means, so a series with a single mean shows only
                    // its mean nodes.
                    if (across.size < 2) null else Shape(
                        "series-${index + 1}-line",
                        Path.polyline(across),
                        null,
                        looks[index].line.copy(join = LineJoin.Round),
                    )
                }
                // Each series' mean nodes, drawn above its line.
                val bands = series.mapIndexed { index, it ->
                    Group("series-${index + 1}-means", it.frameMeans().flatMap { p ->
                        meanNodes(layout.xAt(p.time), p.summary!!, looks[index], layout, style)
                    })
                }
                points + Group("lines", lines, clip = curveClip(layout, style)) + bands
            },
        )
    }

    /**
     * The points are already sorted, so the means stay in time order.
     */
    private fun TimeSeries.frameMeans() = points.filter { it.summary != null }

    /**
     * Raw values count only when points are shown, while whatever summary.drawn() returns always
     * counts.
     */
    private fun TimePoint.frameValues(spec: TimeCourseSpec): List<Double> =
        (if (spec.showPoints) values else emptyList()) + summary.drawn()
}
