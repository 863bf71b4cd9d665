package com.bradania.bench.workbench

import com.bradania.bench.figures.RenderOptions
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.LegendDocument
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecordException
import java.io.IOException
import java.nio.file.Path
import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FigureEditor(
    internal val desk: Workbench,
    private val name: String,
    private val scope: CoroutineScope,
) {
    /**
     * Guards the editor state. It is never held across a suspension; disk work is serialized by
     * files instead.
     */
    private val lock = Any()

    // What this editor believes the disk holds.
    private var base: FigureFile? = null

    private var doc: Doc? = null

    private var recipe: Recipe? = null

    private var legendBase: LegendDocument

    private var ownOutside: String? = null

    // A newer disk version withheld because editing would overwrite it.
    private var theirs: FigureFile? = null

    // The file is missing from disk.
    private var isGone = false

    private val undone = ArrayDeque<Step>()

    private val redone = ArrayDeque<Step>()

    private var lastEdit: Pair<String, ComparableTimeMark>? = null

    private val typed = HashMap<String, Typed>()

    private var edits = 0L

    private var failed: Message? = null

    private var drawnFrom: Map<Path, Pair<Long, Long>> = emptyMap()

    private val files = Mutex()

    /**
     * Conflated, so any number of requests made before the worker runs collapse into one.
     */
    private val drawRequests = Channel<Unit>(Channel.CONFLATED)

    private val saveRequests = Channel<Unit>(Channel.CONFLATED)

    private class Doc(val recipe: FigureFile, val own: String)

    private class Step(val doc: Doc, val label: String)

    suspend fun lookAtFiles() {
        withContext(scope.coroutineContext) {
            // A failed read changes no state, because every update happens after all reads
            // succeed.
            files.withLock { try { look() } catch (e: IOException) {} }
        }
    }

    private suspend fun look() {
        var file = readFile()
        // Compare against the withheld version when there is one, so the same pending file is not
        // offered again. A file vanishing or reappearing also counts as new.
        val isNew = synchronized(lock) { !same(file, theirs ?: base) || isGone != (file == null) }
        // Wait until two reads in a row agree before taking the file in.
        if (isNew) {
            while (true) {
                delay(desk.timing.settle)
                val again = readFile()
                if (same(file, again)) break
                file = again
            }
        }
        val legend = desk.legends.read(name)
        val (current, before) = synchronized(lock) { recipe to drawnFrom }
        // Only checked once the figure has been drawn at least once.
        val hasNewData = current != null && before.isNotEmpty() && sources(current) != before
        synchronized(lock) {
            if (isNew) take(file)
            takeLegend(legend)
            if (isNew) publish()
            // The file or one of the data files the figure was drawn from changed.
            if (isNew || hasNewData) drawRequests.trySend(Unit)
            // Local edits that survived taking the file in still have to be saved.
            if (isNew && theirs == null && !isGone && (hasRecipeEdits() || hasOwnText())) {
                saveRequests.trySend(Unit)
            }
        }
    }

    /**
     * A missing file matches only another missing file.
     */
    private fun same(a: FigureFile?, b: FigureFile?): Boolean =
        if (a == null || b == null) a == b else a.isSame(b)

    private fun remember(doc: Doc) {
        undone.add(Step(doc, "outside"))
        // Keeps at most 200 undo steps and drops the oldest first.
        while (undone.size > 200) undone.removeFirst()
        redone.clear()
        lastEdit = null
    }

    private fun take(file: FigureFile?) {
        val mine = doc
        when {
            file == null -> {
                isGone = true
                theirs = null
            }
            mine == null -> enter(file, legendBase.own)
            // The disk differs from both the open document and the last known disk state, so
            // someone else changed it.
            !file.isSame(mine.recipe) && !same(file, base) -> {
                if (!hasRecipeEdits()) {
                    remember(mine)
                    enter(file, mine.own)
                } else {
                    // Local recipe edits would be lost by reloading, so the file is held for the
                    // user to choose.
                    theirs = file
                    isGone = false
                }
            }
            else -> {
                base = file
                theirs = null
                isGone = false
            }
        }
    }

    private fun enter(file: FigureFile, own: String) {
        base = file
        theirs = null
        isGone = false
        doc = Doc(file, own)
        file.recipe?.let(::read)
        typed.clear()
        edits += 1
    }

    private fun takeLegend(disk: LegendDocument) {
        val mine = doc ?: return
        if (disk.isSame(legendBase)) return
        val wasPending = hasOwnText()
        when {
            disk.own == legendBase.own -> {
                legendBase = disk
                ownOutside = null
            }
            !wasPending -> {
                remember(mine)
                legendBase = disk
                doc = Doc(mine.recipe, disk.own)
            }
            // Disk text equals ours apart from trailing line breaks, so the pending text is
            // already saved.
            disk.own == mine.own.trim('\n', '\r') -> legendBase = disk
            else -> ownOutside = disk.own
        }
        publish()
    }

    fun takeTheirs() = synchronized(lock) {
        val file = theirs ?: return@synchronized
        // theirs is only set while a document is open.
        val mine = doc!!
        remember(mine)
        enter(file, mine.own)
        changed(null)
    }

    fun keepMine() = synchronized(lock) {
        val mine = doc ?: return@synchronized
        // Keeping a file that is gone from disk means writing it back.
        if (isGone) {
            isGone = false
            // A null base marks that no copy is on disk until restore succeeds.
            base = null
            scope.launch { restore() }
            return@synchronized
        }
        val file = theirs ?: return@synchronized
        if (file.isNewer()) return@synchronized
        remember(mine)
        // Two undo steps: the first undo shows their version, and a second undo shows ours.
        remember(Doc(file, mine.own))
        // Three-way merge with base as the common ancestor.
        doc = Doc(Merge.onto(desk.recipes, base, mine.recipe, file), mine.own)
        base = file
        theirs = null
        changed(null)
    }

    private suspend fun restore() {
        files.withLock {
            val mine = synchronized(lock) { doc } ?: return@withLock
            val why = try {
                val file = desk.recipes.restore(mine.recipe)
                synchronized(lock) {
                    base = file
                    isGone = false
                }
                // Own text is written only when rendering returns no message.
                render(RenderOptions()) ?: writeOwnText(mine)
            } catch (e: RecordException) {
                message("save.failed.${e.reason.id}", "detail" to e.detail)
            } catch (e: IOException) {
                message("save.failed.cannot_write", "detail" to e.toString())
            }
            synchronized(lock) {
                if (base == null) isGone = true
                failed = why
                publish()
            }
        }
    }
}
