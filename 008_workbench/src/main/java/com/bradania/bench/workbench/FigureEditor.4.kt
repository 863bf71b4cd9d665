package com.bradania.bench.workbench

import com.bradania.bench.data.DataException
import com.bradania.bench.data.DataFiles
import com.bradania.bench.data.ReadSettings
import com.bradania.bench.figures.FigureEngine
import com.bradania.bench.figures.Finding
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.ResearchFolder
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.sync.Mutex

/** One figure being worked on, and everything that depends on it. */
class FigureEditor(private val desk: Workbench, val name: String) {

    private val lock = Any()

    private var recipe: Recipe? = null

    private var drawn: Drawn? = null

    /** What the picked data holds. */
    private var facts: DataFacts? = null
    /** What [facts] was read with. */
    private var factsKey: Any? = null

    /**
     * Set only by readLibrary; reading it earlier throws.
     */
    private lateinit var library: Library

    private var right: ExportRight? = null

    private val files = Mutex()

    companion object {
        /** Every kind but [FigureKind.Panels]. */
        private val KINDS = FigureKind.entries - FigureKind.Panels
    }

    private class DataUsed(val rowsUsed: Int, val rowsInFile: Int, val leftOut: List<LeftOutView>)

    /** The picture with the recipe it was drawn from. */
    private class Picture(val recipe: Recipe, val scene: Scene, val legend: String)

    /**
     * Draws the figure on the engine and gathers what came of it. The caller's own findings
     * are dropped where a refusal of the engine already says the same.
     */
    private suspend fun drawn(file: FigureFile, now: Recipe, own: List<Finding>): Drawn {
        val built = desk.withEngine { draw(now, factsOfNow()) }
        val data = built.results?.data
        return Drawn(
            file,
            built.figure?.let { f -> Picture(now, f.scene, built.legend ?: "") },
            built.results?.let { Results.of(now, it) },
            own.filterNot { f -> built.refusals.any { (_, r) -> f.message.contains(r.reason) } } +
                built.findings,
            built.refusals,
            built.style,
            data?.let { d ->
                DataUsed(d.rowsUsed, d.rowsInFile, built.results!!.leftOut.map { l ->
                    LeftOutView(l.row, l.column, l.text, l.excluded)
                })
            },
        )
    }

    /** Reads the facts of the figure's data, unless they were already read with the same key. */
    private fun readFacts(now: Recipe) {
        val data = now.data
        val path = data?.let {
            ResearchFolder.fileAt(desk.folder.root.resolve("figures").resolve(name), it.file)
        }
        // The kind, the data settings and the file's stamp: what the facts depend on.
        val key = data?.let { _ -> listOf(now.kind, DataFacts.read(now), path?.let(::stamp)) }
        // The key is compared under the lock, but the file is read and planned outside it, so slow
        // disk work never blocks other callers. With no data the key is null, which matches a key
        // that was never set, so nothing is read or published then.
        if (synchronized(lock) { key == factsKey }) return
        val read = if (data == null || path == null) null
            else try {
                DataFacts.of(now, DataFiles.read(data.file, Files.readAllBytes(path), ReadSettings.of(data)))
            } catch (_: DataException) {
                // Unreadable data leaves no facts.
                null
            } catch (_: IOException) {
                // A file that is missing or cannot be read leaves no facts, just like data that
                // will not parse.
                null
            }
        // Plans every kind except Panels here, before the lock is taken, so the facts come out
        // already planned.
        read?.let { for (k in KINDS) it.plan(k) }
        synchronized(lock) {
            factsKey = key
            // Kept if they fit the current recipe, or if nothing current was read yet.
            if (data == null) facts = null
            else if (read != null && (recipe?.let(read::isOf) ?: false || factsOfNow() == null)) facts = read
            publish()
        }
    }

    /** Reads the written files of the figure, the figures it may hold as panels and what
     *  its data needs from outside, and publishes them with the export right. */
    private fun readLibrary(now: Recipe?) {
        val at = desk.folder.root.resolve("figures").resolve(name)
        // Only the expected outputs that exist as regular files are listed, as paths from the
        // folder root.
        val written = (ExportFormat.entries.map { "out/$name.${it.id}" } +
            FigureEngine.SCRIPTS.values.map { "out/$it" } + "source-data.xlsx")
            .filter { Files.isRegularFile(at.resolve(it)) }
            .map { "figures/$name/$it" }
        val figures = if (now?.kind != FigureKind.Panels) emptyList() else
            desk.folder.figures().map { f -> FigureChoice(f.name, f.recipe?.title, f.recipe?.kind) }
        // Each panel figure is checked once however often it is used, and only panels with a
        // problem are kept, keyed by figure name.
        val panels = now?.panels.orEmpty().map { r -> r.figure }.distinct()
            .mapNotNull { panel ->
                val found = figures.find { f -> f.name == panel }
                when {
                    found == null     -> panel to message("panel.not_there", "figure" to panel)
                    found.kind == null -> panel to message("panel.not_readable", "figure" to panel)
                    found.kind == FigureKind.Panels -> panel to message("panel.of_panels", "figure" to panel)
                    else              -> null
                }
            }.toMap()
        val outside = now?.let(::dataOutside)?.values?.toList() ?: emptyList()
        val right = now?.let { desk.ledger.right(it.id, desk.entitlement.isPro()) }
        // The library and the export right are replaced in one locked step, so publish never sees
        // one without the other.
        synchronized(lock) { library = Library(figures, panels, written, outside); this.right = right; publish() }
    }

}
