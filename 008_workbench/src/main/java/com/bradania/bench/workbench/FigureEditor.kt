package com.bradania.bench.workbench

import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex

// This file shows the first of twelve parts of the FigureEditor class. It covers the
// companion constants, the small private holder types, the state fields, the constructor
// that starts the background loops, and the code that reads, edits and tracks undo history.
// Members declared in other parts that this part uses:
//   private suspend fun draw()
//   suspend fun lookAtFiles()
//   private fun view(): FigureState
//   private class Drawn
//   private class Library
internal class FigureEditor(private val desk: Workbench, val name: String) {

    /**
     * The loops get a SupervisorJob under the desk's job, so one loop failing does not cancel the
     * others or the desk, and cancelling the desk stops them all.
     */
    private val scope = CoroutineScope(desk.scope.coroutineContext + SupervisorJob(desk.scope.coroutineContext.job))
    private val lock = Any()

    /** The file as it is in the folder. */
    private var base: FigureFile? = null
    /** What is on the screen: the file plus this window's edits that are not written yet. */
    private var doc: Doc? = null
    /** The reading of the current document. */
    private var recipe: Recipe? = null

    /** The figure's legend as read from the desk's legends. */
    private var legendBase = desk.legends.read(name)
    private var ownOutside: String? = null
    private var theirs: FigureFile? = null
    /** The figure has gone from the folder. */
    private var isGone: Boolean
    private val undone = ArrayDeque<Step>()
    private val redone = ArrayDeque<Step>()
    /** What the last edit was, and when — for treating a run of strokes as one. */
    private var lastEdit: Pair<String, ComparableTimeMark>? = null
    /** The setting changed last. */
    private var lastSetting: String? = null
    private val typed = HashMap<String, Typed>()
    private var edits = 0L
    /**
     * At -1 it differs from the edit count 0, so the start counts as not yet drawn.
     */
    private var drawnEdits = -1L
    /** The last drawn result. */
    private var drawn: Drawn? = null
    private var good: Picture? = null
    /** What the data looks like. */
    private var facts: DataFacts? = null
    private var factsKey: Any? = null
    private var library = Library(emptyList(), emptyMap(), emptyList(), emptyList())
    private var isSaving = false
    private var isExporting = false
    private var failed: Message? = null
    private var drawnFrom: Map<Path, Pair<Long, Long>> = emptyMap()
    private var right: ExportRight? = null
    private val files = Mutex()
    private val drawRequests = Channel<Unit>(Channel.CONFLATED)
    private val saveRequests = Channel<Unit>(Channel.CONFLATED)
    private val _state: MutableStateFlow<FigureState>
    val state: StateFlow<FigureState>

    init {
        // Any failure to read the file leaves the editor without a base.
        runCatching { readFile() }.getOrNull()?.let {
            base = it
            doc = Doc(it, legendBase.own)
            recipe = it.recipe
        }
        isGone = base == null
        _state = MutableStateFlow(view())
        state = _state.asStateFlow()
        // This queues the first draw before the loop starts.
        drawRequests.trySend(Unit)
        // Draws run one at a time; the conflated channel folds any requests made during a draw
        // into one more draw afterwards.
        scope.launch { for (@Suppress("UNUSED_VARIABLE") signal in drawRequests) draw() }
        // A new save request cancels a save still running.
        scope.launch {
            saveRequests.receiveAsFlow().collectLatest { saveOnce() }
        }
        // Looks at the files again every so often.
        scope.launch {
            while (true) {
                delay(desk.timing.lookEvery)
                lookAtFiles()
            }
        }
    }

    /**
     * Only a missing file gives null; other read errors reach the caller.
     */
    private fun readFile(): FigureFile? = try { desk.folder.figure(name) } catch (_: NoSuchFileException) { null }

    /** A read-only line for the figure — or null, when anything can be done with it. */
    private fun readOnly(): Message? {
        val text = doc?.recipe
        // && binds tighter than ||, so this is a missing recipe, or gone with neither their copy
        // nor a base.
        if (text == null || isGone && theirs == null && base == null) return message("read_only.gone", "name" to name)
        if (text.isNewer()) return message("read_only.newer_version", "name" to name)
        if (text.text == null || text.values["bradania"] != "recipe") return message("read_only.not_readable", "name" to name)
        return null
    }

    private fun publish() { _state.value = view() }

    private fun push(label: String) {
        val now = desk.clock.markNow()
        // A repeat of the same setting within one step's time joins the last step.
        val merge = label !in EACH_A_STEP
                && redone.isEmpty()
                && undone.isNotEmpty()
                && lastEdit.let { it != null && it.first == label && (now - it.second) < desk.timing.oneStep }
        // On a merge no step is added, so the step from the start of the run stays and one undo
        // goes back past the whole run.
        if (!merge) undone.add(Step(doc!!, label))
        // History keeps at most MOST_STEPS (200) steps and drops the oldest first.
        while (undone.size > MOST_STEPS) undone.removeFirst()
        // Any new edit makes the redo steps unreachable.
        redone.clear()
        lastEdit = label to now
    }

    private fun read(text: Recipe) {
        recipe = text
        val known = facts ?: return
        // Facts are only refreshed once known; when again gives null, the old facts stay but
        // factsOfNow no longer returns them.
        if (text.data != null && !known.isOf(text)) known.again(text)?.let { facts = it }
    }

    /**
     * Facts are returned only while they match the current recipe.
     */
    private fun factsOfNow(): DataFacts? = facts?.takeIf { current -> recipe?.let { current.isOf(it) } == true }

    private fun changed(label: String) {
        edits++
        lastSetting = label
        doc!!.recipe.recipe?.let(::read)
        failed = null
        publish()
        drawRequests.trySend(Unit)
        saveRequests.trySend(Unit)
    }

    // ─── what has been drawn ──────────────────────────────────────────────────────────────────
    private class Picture(val recipe: Recipe, val scene: Scene, val legend: String)

    private class Doc(val recipe: FigureFile, val own: String)
    private class Step(val doc: Doc, val label: String)

    private companion object {
        const val MOST_STEPS = 200

        /**
         * Every kind except Panels.
         */
        val KINDS = FigureKind.entries - FigureKind.Panels

        /** A readable value: a plain number. */
        val NUMBER = Regex("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?")
        /** A number written with one thousands separator. */
        val THOUSANDS = Regex("[+\u2212-]?[1-9][0-9]{0,2},[0-9]{3}")

        val COLOUR = Regex("#[0-9A-Fa-f]{6}")

        /** Settings whose every change is its own undo step; the others join a quick run of
         *  the same edit. */
        val EACH_A_STEP = setOf("kind", "test", "draft", "fix", "outside", "data.sha256", "data.file", "data.order",
            "data.exclude", "data.missing", "panels") +
                Settings.all.filter { it.form != Setting.Form.Text && it.form != Setting.Form.Number }.map { it.id }
    }
}
