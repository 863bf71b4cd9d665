package com.bradania.bench.workbench

import com.bradania.bench.figures.Finding
import com.bradania.bench.figures.RenderOptions
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.LegendDocument
import com.bradania.bench.records.Recipe
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FigureEditor internal constructor(
    private val desk: Workbench,
    private val name: String,
    private val scope: CoroutineScope,
) {
    /** How much of the data file a figure used, and what it left out. */
    private class DataUsed(val rowsUsed: Int, val rowsInFile: Int, val leftOut: List<LeftOutView>)

    /** One loaded version of the figure the user is authoring. */
    private class Doc(val recipe: FigureFile, val own: String)

    /** A figure that drew: the recipe it came from, its scene and its legend. */
    private class Picture(val recipe: Recipe, val scene: Scene, val legend: String)

    /** A history entry: the version to return to and the label of the change. */
    private class Step(val doc: Doc, val label: String)

    private val lock = Any()
    private var doc: Doc? = null
    private var legendBase = LegendDocument(null, null, null)
    private var ownOutside: String? = null
    private val undone = ArrayDeque<Step>()
    private val redone = ArrayDeque<Step>()
    private var lastEdit: Pair<String, ComparableTimeMark>? = null
    private val typed = HashMap<String, Typed>()
    /** Monotonic edit counter: a drawing that finished is stale once this has moved on. */
    private var edits = 0L

    /** The edit count the last drawing was made from. */
    private var drawnEdits = 0L
    private var drawn: Drawn? = null
    private var good: Picture? = null
    private var failed: Message? = null
    private var drawnFrom: Map<Path, Pair<Long, Long>> = emptyMap()

    /** One writer for the recipe file at a time. */
    private val files = Mutex()
    private val saveRequests = Channel<Unit>(Channel.CONFLATED)

    /** Set the figure's own text. Text carrying the legend's mark lines is refused. */
    fun setOwnText(text: String): EditResult = synchronized(lock) {
        readOnly()?.let { return EditResult.Refused(it) }
        legendBase.text ?: return EditResult.Refused(message("edit.refused.legend_unreadable"))
        // Indented mark lines are caught too, since each line is trimmed first.
        val marked = text.lines().any { it.trim().startsWith("<!-- bradania:") }
        if (marked) return EditResult.Refused(message("edit.refused.mark_lines"))
        val current = doc!!
        // Unchanged text adds no history step and asks for no save.
        if (text == current.own) return EditResult.Done()
        // History is pushed before the text is replaced, so undo returns to the previous own text.
        push("legend.own")
        doc = Doc(doc!!.recipe, text)
        edits += 1
        failed = null
        publish()
        // The channel is conflated, so this never suspends and several quick edits collapse into
        // one pending save.
        saveRequests.trySend(Unit)
        return EditResult.Done()
    }

    /**
     * Rewrite the legend's managed sections with the current facts.
     *
     * Unsaved recipe text is saved first and the figure is rendered from it, under the
     * recipe-file lock.
     */
    suspend fun rewriteLegend(): Message? {
        return withContext(scope.coroutineContext) {
            save()
            // Rendering holds the recipe-file lock so no save writes the file while it is read.
            val rendered = files.withLock { render(RenderOptions(rewriteLegend = true)) }
            synchronized(lock) { publish() }
            rendered
        }
    }

    /**
     * Settle a clash between the own text here and the one found outside: keep ours when
     * [mine], otherwise take theirs. The version not kept is remembered.
     */
    fun keepOwnText(mine: Boolean): Unit = synchronized(lock) {
        val theirs = ownOutside ?: return@synchronized
        val latest = doc!!
        ownOutside = null
        legendBase = desk.legends.read(name)
        // When ours is kept, their text is what gets remembered; otherwise our latest version is.
        remember(if (mine) Doc(latest.recipe, theirs) else latest)
        if (!mine) doc = Doc(latest.recipe, theirs)
        publish()
        saveRequests.trySend(Unit)
    }

    /** Apply a fix. A fix that edits the recipe is an ordinary edit. */
    fun apply(fix: Fix): EditResult = when (val action = fix.action) {
        is Fix.Action.Edit -> edit("fix", listOf(action.change))
        Fix.Action.TakeData -> {
            // Taking data runs in the background.
            scope.launch { takeData() }
            EditResult.Done()
        }
        Fix.Action.ChooseTest -> EditResult.Done()
    }

    /** Accept the draft proposed for the recipe, as an ordinary recipe edit. */
    fun confirmDraft(): EditResult = edit("draft") { edit ->
        val draft = edit.recipe().compare.draft
        // Starting as not ok means an early return when there is no draft changes nothing.
        edit.ok = false
        if (draft == null) return@edit
        edit.set("compare.draft.accepted").to(true)
        edit.set("compare.test").to(Drift.LABELS.getValue(draft.test))
        edit.ok = true
    }

    /** Step back one version. */
    fun undo(): Boolean = go(undone, redone)

    /** Step forward one undone version. */
    fun redo(): Boolean = go(redone, undone)

    private fun go(from: ArrayDeque<Step>, to: ArrayDeque<Step>): Boolean = synchronized(lock) {
        // Drop steps whose recipe can no longer be loaded: unreadable, from a newer
        // format, or not a recipe.
        while (from.isNotEmpty()) {
            val step = from.last().doc.recipe
            if (step.text != null && !step.isNewer && step.values["bradania"] == "recipe") break
            from.removeLast()
        }
        // Unloadable steps are dropped even when the figure is read-only.
        if (from.isEmpty() || readOnly() != null) return false
        val step = from.removeLast()
        // The version being left goes to the other history under the same label, so stepping back
        // again returns to it.
        to.addLast(Step(doc!!, step.label))
        doc = step.doc
        // Per-edit state from before the jump is cleared so it does not carry into the restored
        // version.
        typed.clear()
        lastEdit = null
        changed(null)
        true
    }

    // -- render --------------------------------------------------------------------------

    /**
     * Draw the current recipe and publish the result. A recipe that cannot be read, or a
     * drawing that fails, ends up as findings instead of a picture.
     */
    private suspend fun draw() {
        // Only the recipe and the edit count are taken under the lock; drawing runs outside it,
        // and the count shows later whether edits moved on meanwhile.
        val (file, count) = synchronized(lock) {
            val recipe = doc?.recipe ?: return
            recipe to edits
        }
        val now = file.recipe
        val from = now?.let { sources(it) } ?: emptyMap()
        val own = file.problems.map { Finding.of(name, it, now == null) }
        val result = if (now == null) {
            Drawn(
                file, null, null,
                own.ifEmpty { listOf(Finding.error(name, "recipe_schema", "the recipe cannot be read")) },
                emptyList(), null, null,
            )
        } else {
            try {
                drawn(file, now, own)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled drawing is never recorded as a "failed"
                // finding.
                throw e
            } catch (e: Exception) {
                Drawn(file, null, null, own + Finding.error(name, "failed", e.toString()), emptyList(), null, null)
            }
        }
        synchronized(lock) {
            drawn = result
            drawnEdits = count
            drawnFrom = from
            // Only a successful drawing replaces the last good picture, so a failed one keeps the
            // previous picture available.
            if (result.picture != null) good = result.picture
            publish()
        }
        // Facts and library are read after the drawing is published, so an I/O failure here leaves
        // the published result in place.
        try {
            if (now != null) readFacts(now)
            readLibrary(now)
        } catch (e: IOException) {
        }
    }

}
