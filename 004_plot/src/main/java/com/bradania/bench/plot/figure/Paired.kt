/*
 * Builds and validates the paired figure, where each subject is a line across the conditions.
 * frame rejects bad specs first: condition names, fewer than two conditions, duplicate subject
 * keys, and value lists that don't match the condition count. It then adds a single warning if any
 * value is null, and derives per-condition extents that also set the shared y scale. It returns a
 * Frame whose lambdas count out-of-range values and draw three things: a "subjects" group of
 * polylines, optional per-condition marker groups, and summaries offset beside each condition.
 * stretches turns null values into breaks in each line.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.LineJoin
import com.bradania.bench.plot.scene.MarkerShape
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.text.FontSet
import com.bradania.bench.plot.text.LabelMarkup

/** The paired figure: one line per subject across the conditions, with an optional summary beside each condition. */
object Paired {
    internal fun frame(spec: PairedSpec, style: FigureStyle, fonts: FontSet, warnings: MutableList<Warning>): Frame {
        checkNames("condition", spec.conditions.map { it.key to it.label })
        // Names are checked before the count, so a malformed one-condition spec reports its name
        // problem first.
        if (spec.conditions.size < 2) invalid("a paired figure needs at least two conditions")
        // Subject keys must be unique.
        for ((key, same) in spec.subjects.groupBy { it.key }) {
            if (same.size > 1) invalid("two subjects have the key \"$key\"")
        }
        spec.subjects.forEach { subject ->
            if (subject.values.size != spec.conditions.size) {
                // Values line up with conditions by index; a null entry means the subject was not
                // measured there and is allowed.
                invalid("subject \"${subject.key}\" has ${subject.values.size} values for ${spec.conditions.size} conditions")
            }
            checkValues("subject \"${subject.key}\"", subject.values.filterNotNull())
        }
        spec.conditions.forEach { checkSummary(it.key, it.summary) }

        val anySubjectMissing = spec.subjects.any { subject -> subject.values.any { it == null } }
        // Added once per frame, however many subjects or values are missing.
        if (anySubjectMissing) warnings += Warning(
            "unpaired_values",
            "Some subjects were not measured in every condition; their lines are broken.",
        )

        // Each condition's extent covers the non-null subject values at its index plus whatever
        // its summary draws. For example, values 3, null and 5 give an extent spanning 3 to 5
        // before the summary is added.
        val extents = spec.conditions.mapIndexed { index, condition ->
            extent(spec.subjects.mapNotNull { it.values[index] } + condition.summary.drawn())
        }
        val scale = wholeExtent(extents)
        val colored = spec.colorBy == ColorBy.Subject
        // One look per subject, indexed by row, so approach[index] always matches
        // spec.subjects[index].
        val approach = spec.subjects.indices.map { SeriesLook(it, null, style) }

        // The hidden lambda counts non-null values that fall outside the final tick scale, which
        // can differ from yExtent once the layout is fixed.
        return Frame(
            style = style,
            fonts = fonts,
            title = spec.title,
            xTitle = spec.xTitle,
            yAxis = spec.yAxis,
            yExtent = scale,
            includeZero = nearZero(scale.start, scale.endInclusive),
            xAxis = NameAxis(
                spec.conditions.map { it.label },
                extents = extents,
                brackets = columnBrackets(spec.brackets, spec.conditions.map { it.key }),
            ),
            // Subjects get legend entries only when the lines are colored by subject.
            legend = if (colored) spec.subjects.mapIndexed { index, subject ->
                LegendEntry(LabelMarkup.escape(subject.key), approach[index].dot)
            } else emptyList(),
            hidden = { layout ->
                spec.subjects.sumOf { subject ->
                    subject.values.count { it != null && !layout.ticks.scale.contains(it) }
                }
            },
            drawData = { layout ->
                val lines = spec.subjects.flatMapIndexed { index, subject ->
                    val path = Stroke(
                        if (colored) approach[index].lineColor else LINE,
                        style.linePt, join = LineJoin.Round,
                    )
                    // Each unbroken run of values is drawn as its own polyline.
                    stretches(subject.values).map { run ->
                        Shape(
                            null,
                            Path.polyline(
                                run.map { layout.x(it) to layout.y(subject.values[it]!!) },
                            ),
                            null,
                            path,
                        )
                    }
                }
                val points = if (spec.showPoints) spec.conditions.mapIndexed { index, condition ->
                    val base = condition.color ?: style.palette.color(index)
                    // The per-condition marker is used only when lines are not colored by subject;
                    // otherwise each subject's own dot is reused.
                    val own = Sample.Dot(base, MarkerShape.Circle)
                    Group(
                        "condition-${index + 1}-points",
                        spec.subjects.withIndex().mapNotNull { (row, subject) ->
                            subject.values[index]?.let {
                                (if (colored) approach[row].dot else own).marker(layout.x(index), layout.y(it), style)
                            }
                        },
                    )
                } else emptyList()
                val send = minOf(layout.slot * 0.26, style.textPt * 2)
                val box = minOf(send * 0.8, style.textPt * 1.4)
                val centers = spec.conditions.mapIndexedNotNull { index, condition ->
                    condition.summary?.let {
                        // The first condition's summary is pushed left and every other condition's
                        // summary is pushed right. The distances are send = min(slot·0.26,
                        // textPt·2) and box = min(send·0.8, textPt·1.4). With slot 100 and textPt
                        // 10, send is 20 and box is 14.
                        ColumnScatter.summary(
                            "condition-${index + 1}", layout,
                            x = layout.x(index) + if (index == 0) -send else send,
                            half = box, s = it, overBar = false, style = style,
                        )
                    }
                }
                listOf(Group("subjects", lines)) + points + centers
            },
        )
    }

    /**
     * Neutral grey used for every subject line when colorBy is not Subject.
     */
    private val LINE = Color(140, 140, 140)

    // Splits the values into runs of consecutive non-null indices; runs of a single point are dropped.
    private fun stretches(values: List<Double?>): List<List<Int>> {
        val runs = mutableListOf<MutableList<Int>>()
        values.forEachIndexed { i, value ->
            if (value == null) return@forEachIndexed
            // A non-null predecessor guarantees that runs already holds the run to extend, so
            // last() cannot fail. The i > 0 check keeps values[i - 1] in range.
            if (i > 0 && values[i - 1] != null) runs.last() += i else runs += mutableListOf(i)
        }
        // For example, [1, null, 2, 3, null, 4] yields runs [0], [2, 3] and [5], of which only [2,
        // 3] is kept. The lone values still appear as markers when showPoints is set.
        return runs.filter { it.size > 1 }
    }
}
