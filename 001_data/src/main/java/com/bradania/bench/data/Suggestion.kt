package com.bradania.bench.data

import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.EventValues
import com.bradania.bench.records.Exclusion
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.FitModel
import com.bradania.bench.records.NUnit
import com.bradania.bench.records.RecipeColumns
import com.bradania.bench.records.RecipeData
import com.bradania.bench.records.XyView

/**
 * A suggested figure: which figure, how the table is laid out, the columns for
 * each role, and whether the dose is read as logarithmic.
 * [newRecipe] turns it into a portable recipe map; [recipeData] into a [RecipeData].
 */
data class Suggestion(
    val kind: FigureKind,
    val layout: DataLayout,
    val columns: RecipeColumns,
    val doseIsLog: Boolean = false,
    val eventValues: EventValues? = null,
    /** The cartesian view to make — scatter by default. */
    val view: XyView = XyView.Scatter,
    val isClear: Boolean = false,
) {
    /** The [RecipeData] for this figure, with the source's identity and the
     *  import settings filled in. */
    fun recipeData(
        file: String,
        sha256: String,
        settings: ReadSettings,
        missing: List<String> = emptyList(),
        exclude: List<Exclusion> = emptyList(),
    ): RecipeData = RecipeData(
        file,
        sha256,
        settings.sheet,
        settings.encoding,
        settings.delimiter,
        settings.decimal,
        settings.headerRow,
        layout,
        columns,
        null,
        emptyMap(),
        emptyMap(),
        (RecipeData.MISSING + missing).distinct(),
        exclude,
        eventValues,
        doseIsLog,
    )

    /**
     * The portable recipe for this figure: kind, optional title and record, the
     * data section (source, read settings, layout, columns and options), and the
     * fit and style entries where they differ from the defaults.
     */
    fun newRecipe(
        data: StoredData,
        settings: ReadSettings,
        title: String? = null,
        record: String? = null,
        nIs: NUnit? = null,
        missing: List<String> = emptyList(),
        exclude: List<Exclusion> = emptyList(),
    ): Map<String, Any> = buildMap {
        put("kind", kind.id)
        title?.let { put("title", it) }
        record?.let { put("record", it) }
        put("data", buildMap<String, Any> {
            // The file entry takes fromFigure, while the read-settings keys are built from
            // data.file.
            put("file", data.fromFigure)
            put("sha256", data.sha256)
            putAll(settings.recipeKeys(data.file))
            put("layout", layout.id)
            put("columns", columnValues())
            when (nIs) {
                null -> {}
                is NUnit.Listed -> put("n_is", nIs.id)
                is NUnit.Written -> put("n_is", mapOf("text" to nIs.text))
            }
            // Missing markers are written only when the caller adds some. The defaults then come
            // first and repeats are dropped, so ["NA"] with defaults already holding "NA" adds
            // nothing new. recipeData, by contrast, always carries the defaults.
            if (missing.isNotEmpty()) put("missing", (RecipeData.MISSING + missing).distinct())
            eventValues?.let { put("event_values", mapOf("event" to it.event, "censored" to it.censored)) }
            // The flag is written only when true, so its absence means a linear dose.
            if (doseIsLog) put("dose_is_log", true)
            if (exclude.isNotEmpty())
                // An exclusion without a column is written with only row and reason. The key order
                // is row, column, reason.
                put("exclude", exclude.map { e ->
                    mapOf<String, Any>("row" to e.row) +
                        (e.column?.let { mapOf("column" to it) } ?: emptyMap()) +
                        mapOf("reason" to e.reason)
                })
        })
        // A dose-response figure always records the four-parameter fit model, so the recipe states
        // which fit it uses.
        if (kind == FigureKind.DoseResponse) put("fit", mapOf("model" to FitModel.FourPl.id))
        // Scatter is the default view, so a style entry appears only when another view is chosen.
        if (view != XyView.Scatter) put("style", mapOf("view" to view.id))
    }

    /** The columns for each role; roles without a column are left out. */
    private fun columnValues(): Map<String, Any> = buildMap {
        // A single replicate column is written as a plain name, several as a list.
        fun replicates(names: List<String>?): Any? =
            names?.let { if (it.size == 1) it.single() else it }
        // Null roles are skipped. An empty replicate list is not null, so it is still written as
        // an empty list. Keys keep this list's order.
        with(columns) {
            listOf(
                "group" to group,
                "value" to value,
                "subject" to subject,
                "groups" to groups,
                "condition" to condition,
                "conditions" to conditions,
                "x" to x,
                "y" to replicates(y),
                "dose" to dose,
                "response" to replicates(response),
                "time" to time,
                "event" to event,
                "series" to series,
            )
        }.forEach { (role, column) ->
            if (column != null) put(role, column)
        }
    }
}
