package com.bradania.bench.figures

import com.bradania.bench.data.Category
import com.bradania.bench.data.FigureData
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeColumns

/**
 * What this data calls its pieces, and how to show them in a label. The units are
 * printed from the names only when the recipe did not name the axis itself.
 *
 * [of] returns a category's markup, or the escaped name when it is no known category;
 * [named] escapes a column name and appends its unit.
 */
internal class FigureNames(private val recipe: Recipe, data: FigureData) {
    /**
     * Throws when the recipe carries no data section.
     */
    private val columns: RecipeColumns = recipe.data!!.columns
    private val units: Map<String, String?> = recipe.data!!.units
    /**
     * Later entries win on a duplicate name, so for two factors a condition hides a group with the
     * same name.
     */
    private val labels: Map<String, String> =
        when (data) {
            is FigureData.Columns -> data.groups.map { it.category }
            is FigureData.Paired -> data.conditions
            is FigureData.Curves -> data.series.mapNotNull { it.category }
            is FigureData.Survival -> data.groups.mapNotNull { it.category }
            is FigureData.TwoFactors -> data.groups + data.conditions
        }.associate { it.name to it.markup }

    fun of(name: String): String = labels[name] ?: LabelMarkup.escape(name)

    /** The y title — the unit follows unless the recipe already filled it in. */
    val y: String? =
        recipe.style.y.title ?: when (recipe.kind) {
            // With several y columns, or none, no column is named, so the title falls back to the
            // unit alone.
            FigureKind.Xy -> named(columns.y?.singleOrNull(), units["y"])
            FigureKind.DoseResponse -> named(columns.response?.singleOrNull(), units["response"])
            FigureKind.Survival -> null
            else -> named(columns.value, units["value"])
        }

    /** False when neither the recipe nor its columns name the y quantity; survival plots always count as named. */
    val yIsNamed: Boolean =
        recipe.style.y.title != null ||
            recipe.kind == FigureKind.Survival ||
            (
                when (recipe.kind) {
                    // A unit alone does not count as naming y, even though the y title may then
                    // show it.
                    FigureKind.Xy -> columns.y?.singleOrNull()
                    FigureKind.DoseResponse -> columns.response?.singleOrNull()
                    else -> columns.value
                } != null
            )

    /** The x title — the column name plus its unit when not already written. */
    val x: String? =
        recipe.style.x.title ?: when (recipe.kind) {
            FigureKind.Xy -> named(columns.x, units["x"])
            FigureKind.DoseResponse -> named(columns.dose, units["dose"])
            FigureKind.Survival -> named(columns.time, units["time"])
            else -> null
        }

    /** The x unit on its own, or null when it is missing or blank. */
    val xUnit: String? =
        (
            when (recipe.kind) {
                // Kinds other than dose-response and survival read the "x" unit, even where x has
                // no title.
                FigureKind.DoseResponse -> units["dose"]
                FigureKind.Survival -> units["time"]
                else -> units["x"]
            }
        )?.takeIf { it.isNotBlank() }

    private fun named(
        column: String?,
        unit: String?,
    ): String? {
        val name = column?.let(LabelMarkup::escape)
        // The unit is dropped when blank or when it just repeats the column name, case ignored:
        // column "Time" with unit "time" gives "Time", while "Dose" with "mg" gives "Dose (mg)".
        val says = unit?.takeIf { it.isNotBlank() && !it.equals(column, ignoreCase = true) }
        return when {
            name != null && says != null -> "$name ($says)"
            else -> name ?: says
        }
    }
}
