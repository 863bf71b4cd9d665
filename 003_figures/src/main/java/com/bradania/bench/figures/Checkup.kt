package com.bradania.bench.figures

import com.bradania.bench.data.Workbook
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.Severity

/**
 * What has to be done before the figures can be drawn, gathered through the folder check for
 * the files, the engine's findings for the recipes, and the refusals of figures that produced
 * no panels. [figure] limits the answer to one.
 */
object Checkup {

    fun of(folder: ResearchFolder, engine: FigureEngine, figure: String? = null): CheckReport {
        // Once a figure is named, files outside its folder are left out.
        val formats = folder.check(Workbook).problems
            .filter { figure == null || it.file.startsWith("figures/$figure/") }
            .map {
                // Any severity other than Error becomes a notice, and an empty path gives a null
                // key.
                CheckProblem(
                    severity = if (it.severity == Severity.Error) Finding.Level.Error else Finding.Level.Notice,
                    file = it.file,
                    code = it.kind.id,
                    message = it.wordsWithHint(),
                    key = it.path.replace('/', '.').ifEmpty { null },
                )
            }

        // Each figure is drawn once, and the result feeds both the findings and the refusals.
        val drawn = folder.figures()
            .filter { figure == null || it.name == figure }
            .map { engine.draw(it.name, ChangedData.Draw) }

        // Only what points inside a recipe is asked of it: the folder check answers for
        // the files, so those codes are reported once, in the folder check's wording.
        val found = drawn.flatMap { f -> f.findings.filter { it.figure == f.name && it.code !in OF_THE_FORMATS } }
            .map {
                CheckProblem(
                    severity = it.severity,
                    file = "figures/${it.figure}/recipe.yaml",
                    code = it.code,
                    message = it.message,
                    key = it.key,
                    row = it.row,
                    column = it.column,
                )
            }

        // Refusals are kept only for figures that drew no panels at all, so a figure that drew
        // some panels reports none of its refusals.
        val refusals = drawn.filter { it.results?.panels.isNullOrEmpty() }
            .flatMap { f -> f.refusals.map { (k, r) -> FigureRefusal(k, r.step, r.reason, r.detail, r.place, r.values) } }

        // The sort is stable, so within one severity the folder-check problems stay ahead of the
        // recipe findings.
        return CheckReport(
            figures = drawn.size,
            canBeDrawn = drawn.count { it.figure != null },
            problems = (formats + found).sortedBy { it.severity },
            refusals = refusals,
        )
    }

    /** Finding codes left out of the recipe findings. */
    private val OF_THE_FORMATS = setOf(
        "no_figure", "no_data_file", "no_column", "no_row", "unknown_name",
        "recipe_schema", "recipe_parser", "recipe_check", "data_changed",
    )
}
