package com.bradania.bench.workbench

import com.bradania.bench.figures.FigureEngine
import com.bradania.bench.figures.FontSource
import com.bradania.bench.figures.ScriptSource
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.LegendWriter
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordWriter
import com.bradania.bench.records.ResearchFolder
import java.io.IOException
import java.nio.file.Path
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One open study: its writers, its figure engine, the open figure editors and the imports
 * that make new figures. Work runs under a child of [work], so closing the study stops it.
 */
class Workbench(
    val folder: ResearchFolder,
    version: String,
    device: String,
    exports: ExportLedger,
    val entitlement: Entitlement,
    fonts: FontSource,
    work: CoroutineScope,
    private val now: () -> OffsetDateTime,
    private val locale: Locale,
    scripts: ScriptSource? = null,
) {
    internal val scope = CoroutineScope(work.coroutineContext + SupervisorJob(work.coroutineContext.job))

    val legends = LegendWriter(folder)
    val recipes = RecipeWriter(folder)
    val records = RecordWriter(folder, device, now)
    val ledger = exports
    internal val timing = Timing()
    internal val clock: TimeSource.WithComparableMarks = TimeSource.Monotonic
    val engine = FigureEngine(folder, version, device, fonts, scripts)

    /** One piece of work on the engine at a time. */
    private val engineLock = Mutex()
    private val editors = LinkedHashMap<String, FigureEditor>()

    fun now(): OffsetDateTime = now.invoke()

    suspend fun <R> withEngine(work: FigureEngine.() -> R): R = engineLock.withLock { engine.work() }

    /** The editor of figure [name]; one that is open already is handed out again. */
    fun open(name: String): FigureEditor = synchronized(editors) { editors.getOrPut(name) { FigureEditor(this, name) } }

    fun openEditors(): List<FigureEditor> = synchronized(editors) { editors.values.toList() }

    internal fun closed(editor: FigureEditor) {
        synchronized(editors) { if (editors[editor.name] === editor) editors.remove(editor.name) }
    }

    /** Reads a file off disk for import. */
    suspend fun import(path: Path, record: String?): Opening = importFile(path, this, record, null)

    fun import(source: ImportSource, record: String?, title: String?): ImportSession =
        ImportSession(folder, source, locale, scope, recipes, record, title, render = { withEngine { render(it) } })

    fun paste(text: String, name: String, record: String?): ImportSession =
        import(ImportSource.pasted(text, name), record, null)

    /** Makes a panels figure [name] of [figures]. */
    suspend fun createPanels(figures: List<String>, name: String): Created = withContext(scope.coroutineContext) {
        try {
            val made = recipes.create(name, mapOf("kind" to FigureKind.Panels.id, "panels" to figures.map { mapOf("figure" to it) }))
            Created.Done(made.name)
        } catch (e: RecordException) {
            Created.Refused(message("edit.refused.${e.reason.id}", "detail" to e.detail))
        } catch (e: IOException) {
            Created.Refused(message("edit.refused.cannot_write"))
        }
    }

    /** Closes every open editor, then stops all work of the study. */
    suspend fun close() {
        for (editor in openEditors()) editor.close()
        scope.cancel()
    }

    sealed interface Opening {
        class Opened(val session: ImportSession) : Opening
        data class Refused(val why: Message) : Opening
    }

    sealed interface Created {
        data class Done(val figure: String) : Created
        data class Refused(val why: Message) : Created
    }
}
