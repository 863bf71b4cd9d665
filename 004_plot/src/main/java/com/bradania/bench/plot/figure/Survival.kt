/*
 * Builds a stepped survival-curve figure. frame validates every series, then derives the axis
 * ranges, legend, point lists and optional at-risk table, and passes Frame a lambda that calls
 * layoutShapes with a layout. Curves and band outlines both come from steps, so drawn shapes and
 * point lists follow the same staircase. Rows hold fractions from 0 to 1, which are scaled by
 * whole only when mapped to pixels.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.text.FontSet

internal object Survival {

    fun frame(spec: SurvivalSpec, style: FigureStyle, fonts: FontSet): Frame {
        // With a single series, its key is passed in place of its label.
        checkNames("curve", spec.series.map { it.key to if (spec.series.size == 1) it.key else it.label })
        spec.series.forEach { check(it) }
        // whole is the top of the y scale: survival 0.8 is drawn at 80 in percent mode and at 0.8
        // otherwise.
        val whole = if (spec.percent) 100.0 else 1.0
        // The x axis runs to the latest final time of any series.
        val end = spec.series.maxOf { it.rows.last().time }
        val looks = spec.series.mapIndexed { i, s -> SeriesLook(i, s.color, style) }
        // The legend tick appears only if censoring is shown and some row of some series has a
        // censored count.
        val censored = spec.showCensored && spec.series.any { it.rows.any { row -> row.censored > 0 } }

        // Any y min or max set in the spec is kept; otherwise the axis falls back to 0 and whole.
        return Frame(
            style,
            fonts,
            spec.title,
            spec.xAxis.title,
            spec.yAxis.copy(min = spec.yAxis.min ?: 0.0, max = spec.yAxis.max ?: whole),
            0.0..whole,
            true,
            ValueAxis(spec.xAxis, 0.0..end, true),
            seriesLegend(spec.series.map { it.label }, looks) { _, look ->
                Sample.Stretch(look.line, tick = censored)
            },
            spec.notes,
            { layout ->
                spec.series.flatMap { s ->
                    along(framePlaces(whole, s, layout)) +
                        if (spec.showBand) {
                            // When the band is shown, its closed outline is added in the same
                            // pixel mapping; a series whose first row has no limits adds nothing.
                            along(
                                (band(s.rows) ?: emptyList()).map { (t, v) ->
                                    layout.xAt(t) to layout.y(v * whole)
                                },
                            )
                        } else {
                            emptyList()
                        }
                }
            },
            if (!spec.showAtRisk) null else UnderTable(
                spec.atRiskTitle,
                spec.series.mapIndexed { i, series ->
                    val lift: (Double) -> Int = { t ->
                        series.rows.firstOrNull { it.time >= t }?.atRisk ?: 0
                    }
                    // For time t, the lift gives the at-risk count of the first row at or after t,
                    // and 0 past the last row; with rows at 0, 4 and 9, t = 5 reads the row at 9.
                    UnderTable.Row(
                        series.label.takeIf { it.isNotBlank() },
                        looks[i].line,
                        lift,
                    )
                },
            ),
        ) { layout -> layoutShapes(whole, spec, style, looks, layout) }
    }

    private fun check(s: SurvivalSeries) {
        if (s.rows.isEmpty()) invalid("curve \"${s.key}\" has no times")
        checkValues(
            "curve \"${s.key}\"",
            s.rows.flatMap { listOfNotNull(it.time, it.survival, it.low, it.high) },
        )
        if (s.rows.first().time < 0) invalid("curve \"${s.key}\" begins before time 0")
        // Adjacent rows need strictly rising times, so a repeated time fails, as does any rise in
        // survival or at-risk count.
        if (s.rows.zipWithNext().any { (a, b) ->
                a.time >= b.time || b.survival > a.survival || b.atRisk > a.atRisk
            }
        ) {
            invalid(
                "curve \"${s.key}\" is no survival curve: its times must rise, " +
                    "its survival and the number at risk must not",
            )
        }
        // Limits come in pairs: a low with no high, or a low above its high, fails like a survival
        // outside 0 to 1.
        if (s.rows.any {
                it.survival < 0.0 || it.survival > 1.0 ||
                    (it.low == null) != (it.high == null) ||
                    (it.low != null && it.high != null && it.low > it.high)
            }
        )
            invalid("curve \"${s.key}\" has a survival outside 0–1 or a band with one end")
    }

    /** Survival is flat between events and only drops at one: hv stepping. */
    private fun steps(rows: List<SurvivalRow>, value: (SurvivalRow) -> Double):
        List<Pair<Double, Double>> {
        // Every staircase starts at full value at time 0, whatever the first row holds.
        val out = mutableListOf(0.0 to 1.0)
        for (row in rows) {
            val before = out.last().second
            val now = value(row)
            // A gap in time adds a flat point at the old value, then a change adds a drop; rows
            // (2, 0.8) and (5, 0.5) give (0,1), (2,1), (2,0.8), (5,0.8), (5,0.5).
            if (row.time > out.last().first) out += row.time to before
            if (now != before) out += row.time to now
        }
        return out
    }

    /**
     * Outline of the band over the leading rows that carry limits: the upper
     * edge forwards, then the lower edge backwards. Null when the first row
     * has none.
     */
    private fun band(rows: List<SurvivalRow>): List<Pair<Double, Double>>? {
        // Only the leading run of rows with limits is used.
        val with = rows.takeWhile { it.low != null }
        if (with.isEmpty()) return null
        // The band runs on to the time of the first row without limits, if there is one.
        val end = rows.getOrNull(with.size)?.time ?: with.last().time
        // Listing the upper edge forwards and then the lower edge reversed closes a single
        // polygon.
        return bandEdge(with, end) { it.high!! } +
            bandEdge(with, end) { it.low!! }.reversed()
    }

    private fun bandEdge(
        with: List<SurvivalRow>,
        end: Double,
        value: (SurvivalRow) -> Double,
    ): List<Pair<Double, Double>> {
        val it = steps(with, value)
        // With limits on rows at 1 and 3 and the next row at 6, both edges run flat on to 6 at
        // their last values.
        return if (end > it.last().first) it + (end to it.last().second) else it
    }

    private fun framePlaces(whole: Double, s: SurvivalSeries, layout: PlotLayout) =
        steps(s.rows) { it.survival }.map { (t, v) -> layout.xAt(t) to layout.y(v * whole) }

    private fun layoutShapes(
        whole: Double,
        spec: SurvivalSpec,
        style: FigureStyle,
        looks: List<SeriesLook>,
        layout: PlotLayout,
    ): List<Node> {
        // A series with no band outline is skipped, and ids are 1-based.
        val bands = if (!spec.showBand) emptyList() else spec.series.mapIndexedNotNull { i, s ->
            band(s.rows)?.let { outline ->
                Shape(
                    "series-${i + 1}-band",
                    Path.polyline(outline.map { (t, v) -> layout.xAt(t) to layout.y(v * whole) }, true),
                    bandFill(looks[i].color, spec.series.size == 1),
                    null,
                )
            }
        }
        val curves = spec.series.mapIndexed { i, s ->
            Shape("series-${i + 1}-curve", Path.polyline(framePlaces(whole, s, layout)), null, looks[i].line)
        }
        val ticks = if (!spec.showCensored) emptyList() else spec.series.mapIndexedNotNull { i, s ->
            val half = censorTickPt(style)
            val marks = s.rows.filter { it.censored > 0 }.map { row ->
                val x = layout.xAt(row.time)
                val y = layout.y(row.survival * whole)
                Line(null, x, y - half, x, y + half, looks[i].errorBar)
            }
            // A series with no censored rows yields null and gets no group.
            marks.takeIf { it.isNotEmpty() }?.let { Group("series-${i + 1}-censored", it) }
        }
        // Bands are listed before curves in one group clipped by curveClip, while the censor
        // groups sit outside it.
        return listOf(Group("curves", bands + curves, curveClip(layout, style))) + ticks
    }
}
