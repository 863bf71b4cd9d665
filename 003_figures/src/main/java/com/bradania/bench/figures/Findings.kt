/*
 * Finds data values a figure cannot place and turns each failed check into one error Finding at
 * the first bad cell, with a count of the rest; two helpers give a Problem's message without its
 * path prefix.
 */
package com.bradania.bench.figures

import com.bradania.bench.data.FigureData
import com.bradania.bench.data.Value
import com.bradania.bench.records.AxisScale
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Problem
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.XyView

/**
 * Drops the leading "path: " only when the message starts with it; an empty path leaves the
 * message whole.
 */
fun Problem.words(): String = if (path.isEmpty()) message else message.removePrefix("$path: ")

/**
 * A null hint is skipped, so the result is then just words().
 */
fun Problem.wordsWithHint(): String = listOfNotNull(words(), hint).joinToString("; ")

/** Values the figure cannot place: times before 0, doses below 0, and values at or below 0 on a logarithmic axis. */
fun unplaceable(name: String, recipe: Recipe, data: FigureData): List<Finding> = buildList {
    when (data) {
        is FigureData.Curves -> {
            val xs = data.series.flatMap { it.points.map { p -> p.x } }
            when {
                // These branches exclude each other, so linear doses on a dose-response figure are
                // checked for negatives only, never for a logarithmic x axis.
                recipe.kind == FigureKind.DoseResponse && !recipe.data!!.doseIsLog ->
                    addWrong(this, name, xs, "negative_dose", "data.dose_is_log",
                        "is a dose below 0; if the doses are logarithms already, data.dose_is_log is true") { it < 0.0 }
                recipe.style.x.scale != AxisScale.Linear ->
                    addWrong(this, name, xs, "not_on_log_axis", "style.axis.x.scale",
                        "has no place on a logarithmic axis") { it <= 0.0 }
            }
            // Y values are checked only when they are drawn as points or as a time course.
            if (recipe.style.y.scale != AxisScale.Linear &&
                (recipe.style.showPoints || recipe.style.view == XyView.TimeCourse)) {
                addWrong(this, name, data.values, "not_on_log_axis", "style.axis.y.scale",
                    "has no place on a logarithmic axis") { it <= 0.0 }
            }
        }
        is FigureData.Survival ->
            addWrong(this, name, data.values, "negative_time", "data.columns.time",
                "is a time before 0") { it < 0.0 }
        else ->
            if (recipe.style.y.scale != AxisScale.Linear)
                addWrong(this, name, data.values, "not_on_log_axis", "style.axis.y.scale",
                    "has no place on a logarithmic axis") { it <= 0.0 }
    }
}

private fun addWrong(
    findings: MutableList<Finding>, name: String, values: List<Value>,
    code: String, key: String, what: String, isWrong: (Double) -> Boolean,
) {
    val wrong = values.filter { isWrong(it.value) }
    // One finding per check: with three bad values, the first is named, followed by " (and 2
    // more)", with count "3"; no bad values adds nothing.
    wrong.firstOrNull()?.let { v ->
        val more = if (wrong.size > 1) " (and ${wrong.size - 1} more)" else ""
        findings.add(Finding.error(name, code,
            "row ${v.row}, column ${v.column}: ${v.text} $what$more",
            key, v.row, v.column, values = mapOf("text" to v.text, "count" to "${wrong.size}")))
    }
}
