package com.bradania.bench.workbench

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.bradania.bench.figures.Output
import com.bradania.bench.figures.RenderOptions
import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.ScriptLanguage

class FigureEditor internal constructor(
    /** The workbench this figure is open on. */
    val desk: Workbench,
    /** This figure's name. */
    val name: String,
    private val scope: CoroutineScope,
    private val files: Mutex,
) {
    private val lock = Any()
    private var recipe: Recipe?
    private var isExporting: Boolean
    private var failed: Message?
    private var right: ExportRight?

    /**
     * Turn one optional output on or off.
     */
    fun setOutput(output: Output, isChosen: Boolean): EditResult = synchronized(lock) {
        val now = recipe ?: return@synchronized EditResult.Refused(
            message("edit.refused.recipe_broken"),
        )
        // A format match wins over a script match with the same id. An id matching neither toggles
        // source data.
        val format = ExportFormat.entries.firstOrNull { it.id == output.id }
        val script = ScriptLanguage.entries.firstOrNull { it.id == output.id }
        when {
            format != null -> {
                val usual = Journal.of(now.style.preset)?.usualFormat
                // With no formats stored, the journal's usual format is the starting set, so
                // toggling one format keeps the default. No journal means an empty start.
                val current = now.export.formats?.toSet() ?: setOfNotNull(usual)
                set(Settings.formats, if (isChosen) current + format else current - format)
            }
            script != null -> {
                val current = now.export.scripts.toSet()
                set(Settings.scripts, if (isChosen) current + script else current - script)
            }
            else -> set(Settings.writeSourceData, isChosen)
        }
    }

    /**
     * Write this figure's chosen outputs under its name.
     *
     * Scripts that read data outside the figures folder can make those files
     * name paths on this machine. In that case nothing is written until
     * [pathsMayShow] allows it; [Exported.AsksFirst] names those files instead.
     */
    suspend fun export(pathsMayShow: Boolean = false): Exported = withContext(scope.coroutineContext) {
        save()?.let { return@withContext Exported.Failed(it, emptyList()) }
        // One snapshot of the recipe serves the whole export, even if edits arrive meanwhile.
        val now = synchronized(lock) { recipe }
            ?: return@withContext Exported.Failed(message("edit.refused.recipe_broken"), emptyList())
        val chosen = Views.chosen(now)
        if (chosen.isEmpty()) {
            return@withContext Exported.Failed(message("export.nothing_chosen"), emptyList())
        }
        val right = desk.ledger.right(now.id, desk.entitlement.isPro())
        if (right is ExportRight.NeedsPro) return@withContext Exported.NeedsPro(right)
        val outside = dataOutside(now).values.toList()
        // Only script outputs trigger the question. Image-only exports go ahead even when data
        // lies outside.
        if (!pathsMayShow && outside.isNotEmpty() &&
            (Output.RScript in chosen || Output.PythonScript in chosen)
        ) {
            return@withContext Exported.AsksFirst(Views.outside(outside))
        }
        synchronized(lock) {
            isExporting = true
            publish()
        }
        try {
            // The shared files mutex keeps this render from overlapping other writes that hold the
            // same mutex on this workbench.
            val report = files.withLock { desk.withEngine { it.render(name, RenderOptions(chosen)) } }
            val produced = finishing(report)
            val notes = Notes.of(name, now, report.findings, emptyList(), null)
            if (produced.isEmpty()) {
                Exported.Failed(
                    message(if (!report.drawn) "export.not_drawn" else "export.nothing_written"),
                    notes,
                )
            } else {
                // Counted only once something was written.
                if (right is ExportRight.Free) desk.ledger.count(now.id, desk.now())
                Exported.Done(
                    produced.map { Written(it.file, desk.folder.root.resolve(it.file), it.changed) },
                    desk.ledger.right(now.id, desk.entitlement.isPro()),
                    notes.filter { it.place?.startsWith("export") == true },
                )
            }
        } finally {
            // Runs even when rendering throws, so the editor never stays marked as exporting.
            synchronized(lock) { isExporting = false }
            readLibrary(now)
        }
    }

    // Data files the figures to write read from outside, keyed by figure.
    private fun dataOutside(now: Recipe): Map<String, String> {
        val figures = desk.folder.root.resolve("figures")
        val recipes: Map<String, Recipe?> = if (now.kind == FigureKind.Panels) {
            // Each panel figure is checked once. Invalid names are skipped, and figures without a
            // recipe drop out below.
            now.panels.map { it.figure }.distinct().filter(RecipeWriter::isName)
                .associateWith { desk.folder.figure(it)?.recipe }
        } else {
            mapOf(name to now)
        }
        return recipes.mapNotNull { (figure, recipe) ->
            recipe?.data?.file?.takeIf { isOutside(figures, figure, it) }?.let { figure to it }
        }.toMap()
    }
}
