package com.bradania.bench.figures

import com.bradania.bench.plot.figure.BoxViolinSpec
import com.bradania.bench.plot.figure.ColumnScatterSpec
import com.bradania.bench.plot.figure.DoseResponseSpec
import com.bradania.bench.plot.figure.FigureSpec
import com.bradania.bench.plot.figure.GroupedSpec
import com.bradania.bench.plot.figure.PairedSpec
import com.bradania.bench.plot.figure.SurvivalSpec
import com.bradania.bench.plot.figure.TimeCourseSpec
import com.bradania.bench.plot.figure.XySpec

/**
 * The words a figure will print: group labels, subjects, bracket labels,
 * notes, titles.
 */
fun FigureSpec.texts(): List<String> {
    // This `when` has no else branch, so every FigureSpec subtype must be listed here and a new
    // one will not compile until it is added. Null subject lists and null titles add nothing, and
    // duplicates are kept. Each result lists labels, then subjects, bracket labels, notes and
    // titles. Paired and grouped specs add no notes.
    return when (val spec = this) {
        is ColumnScatterSpec -> spec.groups.flatMap { listOf(it.points.label) + (it.points.subjects ?: emptyList()) } +
            spec.brackets.map { it.label } +
            spec.notes + listOfNotNull(spec.yAxis.title, spec.xTitle)
        is BoxViolinSpec -> spec.groups.flatMap { listOf(it.points.label) + (it.points.subjects ?: emptyList()) } +
            spec.brackets.map { it.label } +
            spec.notes + listOfNotNull(spec.yAxis.title, spec.xTitle)
        is PairedSpec -> spec.conditions.map { it.label } + spec.subjects.map { it.key } +
            spec.brackets.map { it.label } + listOfNotNull(spec.yAxis.title, spec.xTitle)
        is XySpec -> spec.series.map { it.label } + spec.notes +
            listOfNotNull(spec.yAxis.title, spec.xAxis.title)
        is TimeCourseSpec -> spec.series.map { it.label } + spec.notes +
            listOfNotNull(spec.yAxis.title, spec.xAxis.title)
        is DoseResponseSpec -> spec.series.map { it.label } + spec.notes +
            listOfNotNull(spec.yAxis.title, spec.xAxis.title)
        is SurvivalSpec -> spec.series.map { it.label } + spec.notes +
            listOfNotNull(spec.yAxis.title, spec.xAxis.title, spec.atRiskTitle)
        is GroupedSpec -> spec.conditions.map { it.label } + spec.groups.map { it.label } +
            spec.brackets.map { it.label } +
            listOfNotNull(spec.yAxis.title, spec.xTitle)
    }
}
