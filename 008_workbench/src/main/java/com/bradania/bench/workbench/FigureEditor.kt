package com.bradania.bench.workbench

import com.bradania.bench.data.DataException
import com.bradania.bench.data.DataFiles
import com.bradania.bench.data.DataImport
import com.bradania.bench.data.ReadSettings
import com.bradania.bench.figures.DrawnFigure
import com.bradania.bench.figures.FigureEngine
import com.bradania.bench.figures.Finding
import com.bradania.bench.figures.Output
import com.bradania.bench.figures.OutputFile
import com.bradania.bench.figures.Refusal
import com.bradania.bench.figures.RenderOptions
import com.bradania.bench.figures.RenderReport
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.LegendDocument
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeData
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.ScriptLanguage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// The FigureEditor class: the state fields, the constructor that starts the background loops,
// the code that reads, edits and tracks undo history, and the drawing, saving and export of the
// figure, with the companion constants and step helpers at the end.
class FigureEditor(internal val desk: Workbench, val name: String) {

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

    /** Waits a pause, so a run of edits is saved once; a save once started is not cut short. */
    private suspend fun saveOnce() = FigureEditorDelayedSave(this).run()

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
        if (text.isNewer) return message("read_only.newer_version", "name" to name)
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

    private fun changed(label: String?) {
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


  // Apply the steps in order as one edit. Refused when read-only, when a step
  // finds no place, or when the recipe rejects the change.
  private fun edit(label: String, steps: List<(RecipeEdit) -> Boolean>): EditResult = synchronized(lock) {
    readOnly()?.let { return EditResult.Refused(it) }
    val held = doc!!
    var accumulated = held.recipe
    val says = ArrayList<Message>()
    try {
      for (step in steps) {
        val base = accumulated
        // Each step sees the file as left by the steps before it. The last read recipe is used
        // only when that file has none.
        val known = base.recipe ?: recipe
        val drafted = RecipeEdit(base, known)
        // Returning here, or on a RecordException, leaves doc as it was, because doc is replaced
        // only after every step has applied.
        if (!step(drafted)) return EditResult.Refused(message("edit.refused.no_place"))
        // A later step builds on this result, so in choose() the kind step must come before the
        // candidate step.
        accumulated = drafted.apply(desk.recipes)
        says.addAll(drafted.says)
      }
    } catch (refused: RecordException) {
      return EditResult.Refused(message("edit.refused.${refused.reason.id}", "detail" to refused.detail))
    }
    // Text typed for this label is no longer pending.
    typed.remove(label)
    if (accumulated.isSame(held.recipe)) {
      // Nothing changed: only republish.
      publish()
      // Messages from the steps are not returned when nothing changed.
      return EditResult.Done()
    }
    // push runs while doc still holds the file from before this edit.
    push(label)
    doc = Doc(accumulated, held.own)
    changed(label)
    return EditResult.Done(says)
  }

  private fun edit(label: String, step: (RecipeEdit) -> Unit): EditResult =
    edit(label, listOf { drafted -> editStep(step, drafted) })

  // Set one value. The setting itself may refuse first, then the offer for
  // this value, then the setting's check.
  fun <T : Any> set(setting: Setting<T>, value: T): EditResult = synchronized(lock) {
    val context = context() ?: return EditResult.Refused(
      readOnly() ?: message("edit.refused.recipe_broken")
    )
    // The first reason found wins. An offer matching the value but without a refusal falls through
    // to the check.
    val why = setting.refuse(context)
      ?: offers(setting, context).firstOrNull { it.value == value }?.refusal
      ?: setting.check(context, value)
    if (why != null) return EditResult.Refused(why)
    // This calls back into edit() under the same lock, which is possible because synchronized is
    // reentrant.
    edit(setting.id) { drafted -> setStep(setting, value, drafted) }
  }

  // Reset one setting; refused when no setting context is available.
  fun reset(setting: Setting<*>): EditResult = synchronized(lock) {
    if (context() == null) return EditResult.Refused(
      readOnly() ?: message("edit.refused.recipe_broken")
    )
    edit(setting.id) { drafted -> resetStep(setting, drafted) }
  }

  // Set a number or text setting from typed text. Blank text resets it; a
  // refused text is kept so it can be shown again with the reason.
  fun <T : Any> type(setting: Setting<T>, text: String): EditResult = synchronized(lock) {
    // Any other form throws IllegalArgumentException rather than returning a refusal.
    require(setting.form == Setting.Form.Number || setting.form == Setting.Form.Text) {
      "$setting is not typed"
    }
    if (text.isBlank()) return reset(setting)
    // A number setting always receives a Double here, cast unchecked to T.
    val value: Any? = if (setting.form == Setting.Form.Text) text else number(text)
    val result = when {
      // A number written with a thousands separator is refused rather than guessed.
      setting.form == Setting.Form.Number && THOUSANDS.matches(text.trim()) ->
        EditResult.Refused(message("typed.thousands", "text" to text))
      value == null -> EditResult.Refused(message("typed.not_a_number", "text" to text))
      else -> @Suppress("UNCHECKED_CAST") set(setting, value as T)
    }
    if (result is EditResult.Refused) {
      // Only refused text is kept. A successful set clears it through edit().
      typed[setting.id] = Typed(text, result.why)
      publish()
    }
    return result
  }

  // Read a plainly written, finite number. A single comma with no point is
  // taken as a decimal comma.
  private fun number(text: String): Double? {
    // The Unicode minus sign is accepted as '-'.
    val plain = text.trim().replace('\u2212', '-')
    // "1,5" becomes "1.5". "1,000.5" keeps its comma, fails NUMBER and gives null.
    val decimal = if (plain.count { it == ',' } == 1 && '.' !in plain) plain.replace(',', '.') else plain
    // The pattern alone lets "1e999" through, and it parses to infinity, so a finite check
    // follows.
    return decimal.takeIf { NUMBER.matches(it) }?.toDoubleOrNull()?.takeIf { it.isFinite() }
  }

  fun setLabel(group: String, label: String?): EditResult =
    edit("data.labels.$group") { drafted -> setLabelStep(this, group, label, drafted) }

  // The group labels the recipe already has.
  private fun recipeLabels(): Map<String, String> = recipe?.data?.labels.orEmpty()

  // Set or clear the colour of one group. A colour may be typed with or
  // without the leading '#'.
  fun setColour(group: String, colour: String?): EditResult = synchronized(lock) {
    val label = "style.colors.$group"
    // Reuse the key as the recipe spells it when this group already has a colour.
    val word = recipe?.style?.colors?.keys?.firstOrNull { DelimitedText.name(it) == group } ?: group
    if (colour.isNullOrBlank()) return@synchronized edit(label) { drafted -> setColourClear(word, drafted) }
    // "ff0000" becomes "#ff0000".
    val written = colour.trim().let { if (it.startsWith('#')) it else "#$it" }
    if (!COLOUR.matches(written)) {
      // Keep what was typed so it can be shown again with the reason.
      val why = message("typed.not_a_colour", "text" to colour)
      // The text is kept as typed, not with the added '#'.
      typed[label] = Typed(colour, why)
      publish()
      return EditResult.Refused(why)
    }
    edit(label) { drafted -> setColourTo(word, written, drafted) }
  }

  // Move a group or condition to a new place in the order currently shown.
  fun moveGroup(name: String, to: Int): EditResult = synchronized(lock) {
    val current = recipe ?: return EditResult.Refused(message("edit.refused.recipe_broken"))
    // Facts read for another kind are not used.
    val known = facts?.takeIf { it.kind == current.kind }
      ?: return EditResult.Refused(message("edit.refused.data_not_read"))
    // The order passed on is the arranged one, so `to` counts places as shown.
    val groups = known.arranged(known.groups, current).map { it.name }
    val conditions = known.arranged(known.conditions, current).map { it.name }
    if (name !in groups && name !in conditions)
      return EditResult.Refused(message("edit.refused.no_such_group", "name" to name))
    edit("data.order") { drafted -> moveGroupStep(groups, conditions, name, to, drafted) }
  }

  // Change the figure's kind, if the data allow it.
  fun setKind(kind: FigureKind): EditResult = synchronized(lock) {
    val plan = plan(kind) ?: return EditResult.Refused(message("edit.refused.data_not_read"))
    plan.refusal?.let { return EditResult.Refused(it) }
    edit("kind") { drafted -> setKindStep(plan, drafted) }
  }

  // The plan for a kind, from the current data facts.
  private fun plan(kind: FigureKind): KindPlan? = factsOfNow()?.plan(kind)

  // The test shape for the current recipe with its answers; `null` while the
  // recipe or the data facts are not available.
  fun testChoice(): TestChoice? = synchronized(lock) {
    val current = recipe ?: return@synchronized null
    val shape = factsOfNow()?.shape(current) ?: return@synchronized null
    TestChoice(shape, TestAnswers.of(current))
  }

  // Take up a test candidate, changing the kind first when the candidate needs
  // another one. Both happen in one edit.
  fun choose(candidate: Candidate): EditResult = synchronized(lock) {
    candidate.refusal?.let { return EditResult.Refused(it) }
    val current = recipe ?: return EditResult.Refused(message("edit.refused.recipe_broken"))
    val steps = ArrayList<(RecipeEdit) -> Boolean>()
    // The kind step is added only when the candidate needs another kind, and then it comes first.
    if (candidate.kind != current.kind) {
      val plan = plan(candidate.kind) ?: return EditResult.Refused(message("edit.refused.data_not_read"))
      plan.refusal?.let { return EditResult.Refused(it) }
      steps.add { drafted -> chooseKindStep(plan, drafted) }
    }
    steps.add { drafted -> chooseCandidateStep(candidate, drafted) }
    edit("test", steps)
  }

  // Choose no test.
  fun noTest(): EditResult =
    edit("test") { drafted -> noTestStep(drafted) }

  // Count a word in the data as a missing value.
  fun countAsMissing(word: String): EditResult =
    edit("data.missing") { drafted -> countAsMissingStep(this, word, drafted) }

  // Leave a row, or one cell of it, out of the data. A reason is required.
  fun leaveOut(row: Int, column: String?, reason: String): EditResult {
    // A blank reason is refused before any edit or lock.
    if (reason.isBlank()) return EditResult.Refused(message("edit.refused.no_reason"))
    return edit("data.exclude") { drafted -> leaveOutStep(this, row, column, reason, drafted) }
  }

  // Take a left-out row or cell back in.
  fun takeInAgain(row: Int, column: String?): EditResult =
    edit("data.exclude") { drafted -> takeInAgainStep(this, row, column, drafted) }

  // The exclusions as the figure file holds them.
  @Suppress("UNCHECKED_CAST")
  private fun excluded(): List<Map<String, Any?>> =
    ((doc?.recipe?.values?.get("data") as? Map<*, *>)?.get("exclude") as? List<Map<String, Any?>>) ?: emptyList()

  // Whether an exclusion entry is for this row and column; a `null` column
  // matches only an entry without one.
  private fun isAt(entry: Map<String, Any?>, row: Int, column: String?) =
    (entry["row"] as? Number)?.toInt() == row && entry["column"] == column

  // The panels as the figure file holds them.
  @Suppress("UNCHECKED_CAST")
  private fun rawPanels(): List<Map<String, Any?>> =
    (doc?.recipe?.values?.get("panels") as? List<Map<String, Any?>>) ?: emptyList()

  // Apply a change to the panel list as one edit. Only for panel figures, and
  // at least one panel must remain.
  private fun panels(change: (List<Map<String, Any?>>) -> List<Map<String, Any?>>): EditResult = synchronized(lock) {
    if (recipe?.kind != FigureKind.Panels)
      return EditResult.Refused(message("edit.refused.no_panels"))
    val next = change(rawPanels())
    // An empty panel list is refused before any edit.
    if (next.isEmpty()) return EditResult.Refused(message("panel.none"))
    edit("panels") { drafted -> panelsStep(next, drafted) }
  }

  // Add a panel for one of the figures on offer.
  fun addPanel(figure: String): EditResult = synchronized(lock) {
    if (recipe?.kind != FigureKind.Panels)
      return EditResult.Refused(message("edit.refused.no_panels"))
    val offer = view().panels?.addable?.firstOrNull { it.value.name == figure }
    // An offer's own refusal takes precedence over the not-on-offer message.
    offer?.refusal?.let { return EditResult.Refused(it) }
    if (offer == null) return EditResult.Refused(message("panel.not_there", "figure" to figure))
    panels { recipe -> addPanelStep(figure, recipe) }
  }

  // Remove the panel at the index.
  fun removePanel(index: Int): EditResult = panels { recipe -> removePanelStep(index, recipe) }

  // Move a panel from one place to another.
  fun movePanel(from: Int, to: Int): EditResult = panels { recipe -> movePanelStep(from, to, recipe) }

  // Set or clear one panel's letter. Letters longer than three code points
  // are refused.
  fun setPanelLetter(index: Int, letter: String?): EditResult {
    // This counts code points, not chars, so a letter written as a surrogate pair counts once.
    if (letter != null && letter.codePointCount(0, letter.length) > 3)
      return EditResult.Refused(message("typed.letter_too_long"))
    return panels { recipe -> setPanelLetterStep(index, letter, recipe) }
  }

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
    fun confirmDraft(): EditResult = edit("draft") { edit -> confirmDraft(edit) }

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


    /**
     * Draws the figure on the engine and gathers what came of it. The caller's own findings
     * are dropped where a refusal of the engine already says the same.
     */
    private suspend fun drawn(file: FigureFile, now: Recipe, own: List<Finding>): Drawn {
        val built = desk.withEngine { drawn(this@FigureEditor, now, this) }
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
        val right = now?.let { desk.ledger.right(it.id, desk.entitlement.isPro) }
        // The library and the export right are replaced in one locked step, so publish never sees
        // one without the other.
        synchronized(lock) { library = Library(figures, panels, written, outside); this.right = right; publish() }
    }


    suspend fun refreshRight() =
        withContext(scope.coroutineContext) {
            val now = synchronized(lock) { recipe }
            readLibrary(now)
        }

    private fun hasRecipeEdits() =
        if (base != null) !doc!!.recipe.isSame(base!!) else doc != null && !isGone

    /** Leading and trailing line breaks don't count as own text. */
    private fun hasOwnText() =
        doc != null && doc!!.own.trim('\n', '\r') != legendBase.own

    /** Saves one at a time; once started, a save runs to the end even if the caller is cancelled. */
    suspend fun save(): Message? =
        withContext(scope.coroutineContext) { files.withLock { withContext(NonCancellable) { write() } } }

    /**
     * Writes the recipe and the own legend text. Returns a message when the save
     * is waiting or failed, else null.
     */
    suspend fun write(): Message? {
        val box = synchronized(lock) {
            when {
                doc == null -> return null
                theirs != null || isGone -> return message("save.waiting")
                !hasRecipeEdits() && !hasOwnText() -> {
                    // Nothing to write: just settle a stale "failed"
                    if (isSaving || failed != null) {
                        failed = null; publish()
                    }
                    return null
                }
                // Reached with edits but no recipe file to write against.
                base == null -> return message("save.waiting")
            }
            isSaving = true
            publish()
            // Snapshot of base and doc, taken under the lock. The writes below run outside it, so
            // edits made meanwhile are not part of this save.
            base!! to doc!!
        }
        val issue = try {
            val editing = !box.second.recipe.isSame(box.first)
            if (editing) {
                val written = desk.recipes.write(box.first, box.second.recipe)
                synchronized(lock) { base = written }
            }

            // A repaint follows every recipe write, and also runs while there is no
            // legend file yet.
            val drew = if (editing || !legendBase.exists) render(RenderOptions()) else null
            // Without a render failure, the own legend text is written next.
            drew ?: writeOwnText(box.second)
        } catch (e: RecordException) {
            if (e.reason == RecordException.Reason.ChangedOnDisk) {
                // A recipe changed on disk is not an error: look() is called and the save waits.
                look(); message("save.waiting")
            } else {
                message("save.failed.${e.reason.id}", "detail" to e.detail)
            }
        } catch (thrown: IOException) {
            message("save.failed.cannot_write", "detail" to "$thrown")
        }
        synchronized(lock) {
            isSaving = false
            // Only "save.failed" messages become the failed state; "save.waiting" is not a
            // failure.
            failed = issue?.takeIf { it.key.startsWith("save.failed") }
            publish()
            // Edits made during the save are still unwritten, so another save is requested. This
            // happens only after success, so a failing save does not keep retrying.
            if (issue == null && (hasRecipeEdits() || hasOwnText())) saveRequests.trySend(Unit)
        }
        return issue
    }

    /** Renders the figure and reports a failure to write it, if any. */
    private suspend fun render(options: RenderOptions): Message? {
        val report = desk.withEngine { render(name, options) }
        synchronized(lock) {
            // Adopt the legend from disk while its own text is unchanged or there was none
            val now = desk.legends.read(name)
            if (now.own == legendBase.own || !legendBase.exists) legendBase = now
        }
        return report.findings.find { it.code == "cannot_write" }?.let {
            message("save.failed.cannot_write", "detail" to it.message)
        }
    }

    private fun writeOwnText(now: Doc): Message? {
        // Read outside the lock because it touches disk; the comparison below runs under the lock.
        val onDisk = desk.legends.read(name)
        synchronized(lock) {
            if (now.own.trim('\n', '\r') == legendBase.own) return null
            // The own legend on disk was changed elsewhere since it was last read.
            if (onDisk.own != legendBase.own && onDisk.own != now.own.trim('\n', '\r')) {
                ownOutside = onDisk.own
                return message("save.waiting")
            }
        }
        // Trimmed the same way hasOwnText compares, so the written text matches legendBase
        // afterwards.
        val own = now.own.trim('\n', '\r')
        // The note is added unless the recipe sets auto to false; a missing recipe, legend or auto
        // flag counts as auto.
        val auto = now.recipe.recipe?.legend?.auto != false
        val written = desk.legends.setOwn(onDisk, own, if (auto) desk.engine.legendNote() else null)
        synchronized(lock) {
            legendBase = written
        }
        return null
    }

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
        while (undone.size > MOST_STEPS) undone.removeFirst()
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
        if (file.isNewer) return@synchronized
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

    /**
     * The files this figure depends on, each with its last-modified time and
     * size ((-1, -1) when they cannot be read): its own data file, the recipe
     * of every other figure its panels borrow from, and those figures' data files.
     */
    private fun sources(recipe: Recipe): Map<Path, Pair<Long, Long>> {
        val folder = desk.folder.root.resolve("figures")
        val borrowed = recipe.panels.map { it.figure }.distinct()
            .filter { it != name && RecipeWriter.isName(it) }
        val paths = listOfNotNull(dataFileOf(folder, name, recipe)) +
            borrowed.map { folder.resolve(it).resolve("recipe.yaml") } +
            borrowed.mapNotNull { other ->
                // A borrowed figure that cannot be read only drops out of the list.
                runCatching { dataFileOf(folder, other, desk.folder.figure(other)?.recipe) }.getOrNull()
            }
        // Identical paths collapse into one key.
        return paths.associateWith(::stamp)
    }

    private fun stamp(path: Path): Pair<Long, Long> =
        try {
            Files.getLastModifiedTime(path).toMillis() to Files.size(path)
        } catch (e: IOException) {
            -1L to -1L
        }

    /**
     * Fixes the figure to the data currently in its files. A panels figure lets
     * the engine accept the data and then looks at the files again; any other
     * figure records the SHA-256 of its data file in the recipe.
     */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun takeData(): EditResult = withContext(scope.coroutineContext) {
        // The recipe is copied under the lock and used from that copy. A missing recipe is refused
        // before anything is touched.
        val now = synchronized(lock) { recipe } ?: return@withContext EditResult.Refused(
            message("edit.refused.recipe_broken"),
        )
        try {
            if (now.kind == FigureKind.Panels) {
                desk.withEngine { acceptData(name) }
                // Looked at again only after the engine has accepted the data, so the recorded
                // file state includes its changes.
                lookAtFiles()
                // Ask for the figure to be drawn again.
                drawRequests.trySend(Unit)
                EditResult.Done()
            } else {
                val source = now.data?.let { ResearchFolder.fileAt(desk.folder.root.resolve("figures").resolve(name), it.file) }
                    ?: return@withContext EditResult.Refused(message("edit.refused.no_data_file"))
                val sha256 = MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(source)).toHexString()
                edit("data.sha256") { it.set(arrayOf("data", "sha256"), sha256) }
            }
        } catch (err: RecordException) {
            EditResult.Refused(message("edit.refused.${err.reason.id}", "detail" to err.detail))
        } catch (e: IOException) {
            // A data file that cannot be read is refused the same way as one that is missing.
            EditResult.Refused(message("edit.refused.no_data_file"))
        }
    }

    /**
     * Links this figure into a record. Saves first, refuses a read-only or
     * draft figure, and draws the figure under the file lock, so what is
     * linked is what was just drawn.
     */
    suspend fun linkTo(record: String): Linked = withContext(scope.coroutineContext) {
        // A failed save returns its message, and linking stops before any check or drawing.
        save()?.let { return@withContext Linked.Refused(it) }
        synchronized(lock) {
            readOnly() ?: if (recipe?.isDraft == true) message("link.refused.draft_figure") else null
        }?.let { return@withContext Linked.Refused(it) }
        try {
            // Drawing and linking share the file lock, so no other file change can land between
            // the render and the link, and the record gets exactly what was just drawn.
            files.withLock {
                val report = desk.withEngine { render(name) }
                if (!report.drawn) return@withContext Linked.Refused(message("link.refused.cannot_be_drawn"))
                Linked.Done(
                    desk.records
                        .linkResult(desk.folder.record(record), name),
                )
            }
        } catch (err: RecordException) {
            Linked.Refused(message("link.refused.${err.reason.id}"))
        } catch (e: IOException) {
            Linked.Refused(message("link.refused.cannot_write"))
        }
    }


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
        val right = desk.ledger.right(now.id, desk.entitlement.isPro)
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
            val report = files.withLock { desk.withEngine { render(name, RenderOptions(chosen)) } }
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
                    desk.ledger.right(now.id, desk.entitlement.isPro),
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
            recipe?.data?.file?.takeIf { isOutside(this, figures, figure, it) }?.let { figure to it }
        }.toMap()
    }

    /**
     * Make sure the data is inside the figure. Whatever the recipe points
     * to outside the folder is copied in, under a free name when the
     * file's own is taken, and the recipe is redirected to it through
     * [edit]. Nothing points outside: [EditResult.Done]. A panels figure
     * asks its children instead, then reads the library again.
     */
    suspend fun bringDataIn(): EditResult = withContext(scope.coroutineContext) {
        // The recipe is read once under the lock, and this snapshot decides every step below, even
        // if the recipe changes meanwhile.
        val now = synchronized(lock) { recipe }
            ?: return@withContext EditResult.Refused(
                message("edit.refused.recipe_broken"),
            )
        val outside = dataOutside(now)
        // Each child brings its own data in and is saved; a child that was
        // not open before is closed again. The first refusal stops it.
        if (now.kind == FigureKind.Panels) {
            for (child in outside.keys) {
                val wasOpen = desk.openEditors().any { it.name == child }
                val editor = desk.open(child)
                // A refusal skips the save. Any other result saves the child, and the save's own
                // reason, if any, becomes the refusal.
                val raw = (editor.bringDataIn() as? EditResult.Refused)?.why
                    ?: editor.save()
                // The child is closed before a refusal returns, so a child this call opened never
                // stays open.
                if (!wasOpen) editor.close()
                if (raw != null) return@withContext EditResult.Refused(raw)
            }
            // The children changed their own files, so the files are looked at again and the
            // library read again before reporting done.
            lookAtFiles()
            readLibrary(now)
            return@withContext EditResult.Done()
        }
        // Apart from panels, only the entry under this figure's own name counts.
        val pointer = outside[name] ?: return@withContext EditResult.Done()
        val folder = desk.folder.root.resolve("figures").resolve(name)
        val source = ResearchFolder.fileAt(folder, pointer)
            ?: return@withContext EditResult.Refused(
                message("edit.refused.no_data_file"),
            )
        return@withContext try {
            val importer = DataImport(desk.folder)
            val copy = Files.readAllBytes(source)
            // The copy keeps the file's own name when it is free, and gets
            // a free one otherwise.
            val wanted = DataImport.nameFor(source.fileName.toString())
            // Only AlreadyExists is retried, under a free name. Any other reason, or a failure of
            // the second add, reaches the outer catch.
            val imported = try {
                importer.add(wanted, copy)
            } catch (taken: DataException) {
                if (taken.reason != DataException.Reason.AlreadyExists) throw taken
                importer.add(importer.freeName(wanted), copy)
            }
            edit("data.file") {
                it.set(arrayOf("data", "file"), imported.fromFigure)
            }
        } catch (clash: DataException) {
            // The message key follows the reason's id, so each reason has its own text.
            EditResult.Refused(
                message(
                    "replace.failed.${clash.reason.id}",
                    "file" to source.fileName.toString(),
                ),
            )
        } catch (failed: IOException) {
            // A file that cannot be read is reported like one that is not there.
            EditResult.Refused(
                message("edit.refused.no_data_file"),
            )
        }
    }

    /**
     * The outputs a render leaves for the author: nothing when the report
     * did not draw, otherwise its files less those under `.bradania/` and
     * the preview and legend.
     */
    private fun finishing(report: RenderReport): List<OutputFile> =
        if (!report.drawn) emptyList()
        else report.files.filter {
            // The base name is compared, so "a/legend.md" and a bare "legend.md" are both dropped,
            // since substringAfterLast returns the whole string when there is no '/'.
            val own = it.file.startsWith(".bradania/")
                || it.file.substringAfterLast('/') in setOf("preview.png", "legend.md")
            !own
        }

    /**
     * Save, then leave the desk and cancel the scope. Once the scope is
     * cancelled, closing again does nothing.
     */
    suspend fun close() {
        // A cancelled job marks a closed editor, which makes a second close a no-op.
        if (scope.coroutineContext.job.isCancelled) return
        save()
        desk.closed(this)
        // Cancelling comes last so the save is not cut short.
        scope.cancel()
    }

    /** The setting context at this moment; null until the recipe parses. */
    private fun context(): SettingContext? {
        val now = recipe ?: return null
        return SettingContext(
            recipe = now,
            facts = facts.takeIf { it != null && it.kind == now.kind },
            style = drawn?.style,
            languages = desk.engine.legendLanguages,
        )
    }

    /** The choices a setting shows in this context. */
    private fun <T : Any> offers(setting: Setting<T>, context: SettingContext): List<Offer<T>> =
        setting.choices(context)

    /**
     * What the panel shows for one setting, in this context: the value in
     * effect, whether the recipe owns it, the refusal or the idle fact, the
     * offers, a kept typed string and the setting's own notes.
     *
     * The value in effect is the recipe's when it writes one, and the
     * setting's automatic value otherwise.
     */
    private fun <T : Any> settingView(
        setting: Setting<T>,
        context: SettingContext,
        edit: RecipeEdit,
        notes: List<Note>,
    ): SettingView<T> {
        val value = setting.refuse(context)
        // A value the recipe writes wins; the automatic one only fills a gap.
        val shown = setting.read(context.recipe) ?: setting.automatic(context)
        val owned = edit.isOwn(setting.path(context.recipe))
        return SettingView(
            setting = setting,
            value = shown,
            isOwn = owned,
            refusal = value,
            idle = if (value == null) setting.idle(context) else null,
            choices = offers(setting, context),
            typed = typed[setting.id],
            // The notes placed at this setting, in order.
            notes = notes.filter { it.place == setting.id }
                .sortedBy { it.level },
        )
    }


/* --- The published view ----------------------------------------------- */

    /**
     * Gathers the editor's current state into one FigureState.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")    // one assembly step per published field
    private fun view(): FigureState {
        val opened = doc
        val record = opened?.recipe
        val draft = recipe
        val context = context()

        /**
         * A redraw is due while the drawn edit count lags the edit count; a figure that is not
         * open is never treated as drawing.
         */
        val fresh = doc != null && drawnEdits < edits
        val drawnLive = drawn
        val findings = if (drawnLive == null) {
            emptyList()
        } else {
            Notes.of(
                name = name,
                recipe = draft,
                findings = drawnLive.findings,
                refusals = drawnLive.refusals,
                facts = facts,
                last = if (drawnLive.picture == null && drawnLive.file == record) lastSetting else null,
            ).sortedBy { it.level }
        }

        val edit = record?.let { RecipeEdit(it, draft) }
        val shown = drawnLive?.picture ?: good
        // A picture of an older test or fit is only kept while a new one is being drawn.
        val pic = shown?.takeUnless { p ->
            draft != null &&
                (p.recipe.test != draft.test || p.recipe.fit != draft.fit) &&
                !fresh
        }
        /**
         * True when the new draw produced no picture and an earlier one is shown instead, so the
         * preview marks it as rejected.
         */
        val old = pic != null && drawnLive != null && drawnLive.picture == null
        val journal = draft?.let { Journal.of(it.style.preset) }

        /**
         * Facts gathered for another kind are ignored, so groups never describe data planned for a
         * different kind.
         */
        val onData = facts?.takeIf { it.kind == draft?.kind }
        val readOnly = readOnly()
        val save = when {
            // Order matters: an outside change, a deleted file or outside legend text holds saving
            // back before any failure, save in progress or pending edit is reported.
            theirs != null || (isGone && doc != null) || ownOutside != null -> SaveState.Waiting
            failed != null -> SaveState.Failed(failed!!)
            isSaving -> SaveState.Saving
            doc != null && (hasRecipeEdits() || hasOwnText()) -> SaveState.Pending
            else -> SaveState.Saved
        }
        val outside = outsideView()
        val settings = if (context == null || edit == null) {
            emptyMap()
        } else {
            Settings.all.associateWith { setting -> settingView(setting, context, edit, findings) }
        }
        // Sides this data cannot draw are named so you know why they are gone.
        val offering = if (draft == null || draft.kind == FigureKind.Panels) {
            emptyList()
        } else {
            val current = factsOfNow()
            if (current == null) {
                // Without current data facts, only the draft's own kind is offered, with no
                // refusal and nothing said.
                listOf(KindOffer(draft.kind, null, emptyList()))
            } else {
                KINDS.map { offered ->
                    val plan = current.plan(offered)
                    // A refused kind says nothing about the draft.
                    KindOffer(offered, plan.refusal, if (plan.refusal == null) plan.says(draft) else emptyList())
                }
            }
        }
        val looks = Views.groups(draft, onData, typed, isConditions = false)
        val breaking = Views.groups(draft, onData, typed, isConditions = true)
        val analysis = Views.analysis(
            now = draft,
            facts = factsOfNow(),
            of = if (record?.recipe != null) drawnLive?.file?.recipe else null,
            numbers = drawnLive?.analysis,
        )
        val preview = Preview(
            scene = pic?.scene,
            widthMm = pic?.scene?.let { Settings.mm(it.widthPt) },
            heightMm = pic?.scene?.let { Settings.mm(it.heightPt) },
            journal = journal?.name,
            journalWidth = if (draft?.style?.widthMm == null) draft?.style?.width else null,
            isOfBefore = old,
            isDrawing = fresh,
        )
        /**
         * Unlike the preview picture, the legend is not dropped when the test or fit differ from
         * the draft.
         */
        val drawnLegend = drawnLive?.picture ?: good
        val legend = Views.legend(
            now = draft,
            generated = drawnLegend?.let { RichText.of(it.legend) } ?: RichText.empty,
            isOfBefore = old,
            file = legendBase,
            own = opened?.own ?: legendBase.own,
            ownOutside = ownOutside,
        )
        val data = draft?.data?.let { reference ->
            DataView(
                file = reference.file.removePrefix("../../"),
                rowsUsed = drawnLive?.data?.rowsUsed,
                rowsInFile = drawnLive?.data?.rowsInFile,
                leftOut = drawnLive?.data?.leftOut ?: emptyList(),
                isChanged = drawnLive?.findings.orEmpty().any { f ->
                    f.code == "data_changed" && f.figure == name
                },
            )
        }
        val panels = if (draft?.kind != FigureKind.Panels) {
            null
        } else {
            Views.panels(draft, name, drawnLive?.style?.panelLetters, library.figures, library.problems)
        }
        val export = draft?.let { drawn ->
            Views.export(
                now = drawn,
                journal = journal,
                chosen = Views.chosen(drawn),
                font = drawnLive?.style?.fontFamily,
                right = right,
                written = library.written,
                outside = library.outside,
                isExporting = isExporting,
            )
        }
        return FigureState(
            name,
            draft?.kind,
            draft?.title,
            draft?.isDraft ?: false,
            draft?.record?.removePrefix("../../"),
            readOnly,
            save,
            outside,
            settings,
            offering,
            looks,
            breaking,
            analysis,
            preview,
            legend,
            data,
            panels,
            export,
            findings,
            undone.lastOrNull()?.label,
            redone.lastOrNull()?.label,
            doc != null && drawnLive == null,
        )
    }


    /**
     * What an outside change asks of the pane: a removed file, or another app's version with
     * what moved on both sides and on theirs; null while nothing changed outside.
     */
    private fun outsideView(): OutsideChange? {
        // A removed file takes precedence over any held outside version, so no merge is offered
        // for a file that no longer exists.
        if (isGone && doc != null) return OutsideChange(false, true, emptyList(), emptyList(), null)
        val file = theirs ?: return null
        val base = base
        // A document is assumed to be open whenever an outside version is held; without one this
        // throws.
        val doc = doc!!
        val changes =
            Merge.Both(
                base,
                doc.recipe,
                file,
            )
        return OutsideChange(
            file.recipe != null,
            false,
            changes.byBoth,
            changes.byThem,
            if (file.isNewer) {
                // The newer-version note is set only when the outside file reports itself as
                // newer; otherwise the last field is null.
                message("read_only.newer_version", "name" to name)
            } else {
                null
            },
        )
    }


    /** One exported file, as the artifact list shows it: what it is, where it went, and whether it was added or replaced. */
    data class Written(val file: String, val path: Path, val isNew: Boolean)

    /**
     * Sealed, so a when over an export result must cover all four outcomes. Done and Failed are
     * plain classes and compare by identity, while the other two are data classes and compare by
     * value.
     */
    sealed interface Exported {
        data class AsksFirst(val why: Message) : Exported
        class Done(val files: List<Written>, val right: ExportRight, val notes: List<Note>) : Exported
        data class NeedsPro(val right: ExportRight.NeedsPro) : Exported
        class Failed(val why: Message, val notes: List<Note>) : Exported
    }

    /** One drawing's content. */
    private class Drawn(
        val file: FigureFile,
        val picture: Picture?,
        val analysis: List<Message>?,
        val findings: List<Finding>,
        val refusals: List<Pair<String, Refusal>>,
        val style: FigureStyle?,
        val data: DataUsed?,
    )

    /**
     * Sealed, so a when over a link result must handle both Done and Refused.
     */
    sealed interface Linked {
        class Done(val record: RecordFile) : Linked
        data class Refused(val why: Message) : Linked
    }

    private class Library(
        val figures: List<FigureChoice>,
        /** File names that could not be read, and why. */
        val problems: Map<String, Message>,
        val written: List<String>,
        val outside: List<String>,
    )

    /** How much of the data file a figure used, and what it left out. */
    private class DataUsed(val rowsUsed: Int, val rowsInFile: Int, val leftOut: List<LeftOutView>)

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

        /**
         * Moves a named group to a rank, leaving every other name in its own order; a list
         * without the name comes back as it is.
         */
        private fun movedTo(
            group: String,
            to: Int,
            names: List<String>,
        ): List<String> {
            if (group !in names) return names
            val moved = (names - group).toMutableList()
            // The rank is clamped against the list without the group. For [a,b,c], moving a to 9
            // clamps to 2 and gives [b,c,a].
            moved.add(to.coerceIn(0, moved.size), group)
            return moved
        }


        /** The data file a recipe names, found from the figure's folder, or null without one. */
        private fun dataFileOf(
            figures: Path,
            figure: String,
            recipe: Recipe?,
        ): Path? =
            recipe?.data?.let {
                // When the research folder does not resolve the name, the plain normalized path
                // beside the figure is used.
                ResearchFolder.fileAt(figures.resolve(figure), it.file)
                    ?: figures.resolve(figure).resolve(it.file).normalize()
            }

        /**
         * Whether `file` is absolute or, read from the figure's folder, reaches outside the
         * research folder's `root`; a path that cannot be read counts as inside.
         */
        private fun isOutside(
            editor: FigureEditor,
            figures: Path,
            figure: String,
            file: String,
        ): Boolean =
            runCatching {
                // normalize collapses "..", so "../../x" is judged by where it lands. Path.of may
                // throw on an unreadable string, and that case yields false.
                Path.of(file).isAbsolute ||
                    !figures.resolve(figure).resolve(file).normalize().startsWith(editor.desk.folder.root)
            }.getOrDefault(false)

        /** Runs one edit step and reports it as taken. */
        private fun editStep(
            step: (RecipeEdit).() -> Unit,
            edit: RecipeEdit,
        ): Boolean {
            edit.step()
            return true
        }

        private fun <T : Any> setStep(
            setting: Setting<T>,
            value: T,
            edit: RecipeEdit,
        ) {
            edit.set(setting, value)
        }

        private fun <T : Any> resetStep(
            setting: Setting<T>,
            edit: RecipeEdit,
        ) {
            edit.reset(setting)
        }

        /** A group's relabel: keyed by the name [recipeLabels] settled on (the recipe's own `data`
         * spelling, or the cleaned default), so a rename lands on the key in play; a blank or
         * unchanged name clears the override instead of writing the default back. */
        private fun setLabelStep(
            editor: FigureEditor,
            group: String,
            label: String?,
            edit: RecipeEdit,
        ) {
            // Matching by the cleaned name makes a rename update the key the recipe already
            // spells, rather than adding a second key.
            val labelKey =
                editor.recipeLabels().keys.firstOrNull { DelimitedText.name(it) == group }
                    ?: group
            // A label equal to the escaped group name is the default, so it clears the override.
            if (label.isNullOrBlank() || label == LabelMarkup.escape(group)) {
                edit.remove("data", "labels", labelKey)
            } else {
                edit.set(listOf("data", "labels", labelKey), label)
            }
        }

        /** Drops a picked colour, so the line is drawn by the rule again. */
        private fun setColourClear(
            key: String,
            edit: RecipeEdit,
        ) {
            edit.remove("style", "colors", key)
        }

        /** Records a picked colour for a key, in upper-case hex. */
        private fun setColourTo(
            key: String,
            hex: String,
            edit: RecipeEdit,
        ) {
            // Locale.ROOT keeps the upper-casing the same whatever the default locale is.
            edit.set(listOf("style", "colors", key), hex.uppercase(Locale.ROOT))
        }

        /**
         * A curve dropped at a rank: [movedTo] on both the groups and the conditions,
         * written together as the recipe's `order`.
         */
        private fun moveGroupStep(
            groups: List<String>,
            conditions: List<String>,
            group: String,
            to: Int,
            edit: RecipeEdit,
        ) {
            // A name that is both a group and a condition appears in both moved lists, so only its
            // first place, among the groups, is kept.
            edit.set(listOf("data", "order"), (movedTo(group, to, groups) + movedTo(group, to, conditions)).distinct())
        }

        private fun setKindStep(
            plan: KindPlan,
            edit: RecipeEdit,
        ) {
            edit.setKind(plan)
        }

        /** A chosen kind, applied as one edit step. */
        private fun chooseKindStep(
            plan: KindPlan,
            edit: RecipeEdit,
        ): Boolean {
            edit.setKind(plan)
            return true
        }

        /** A chosen model, applied as one edit step. */
        private fun chooseCandidateStep(
            candidate: Candidate,
            edit: RecipeEdit,
        ): Boolean {
            edit.choose(candidate)
            return true
        }

        /** "Say no" to the test. */
        private fun noTestStep(edit: RecipeEdit) {
            edit.noTest()
        }

        /** Counts a word as missing: added, trimmed, to the recipe's missing words, unless a word
         * of the same name is there already, in which case nothing is written. */
        private fun countAsMissingStep(
            editor: FigureEditor,
            word: String,
            edit: RecipeEdit,
        ) {
            // With no missing list in the recipe, the defaults are the starting point, so the
            // first added word is written together with them.
            val current = editor.recipe?.data?.missing ?: RecipeData.MISSING
            // Both sides are compared by their cleaned names, so a word differing only in spelling
            // form is not added twice.
            if (current.none { DelimitedText.name(it) == DelimitedText.name(word) }) {
                edit.set(listOf("data", "missing"), current + word.trim())
            }
        }

        /** Leaving a row out, by hand: remembered by its place in the file, an optional column and
         * a reason, replacing any earlier entry for the same place. */
        private fun leaveOutStep(
            editor: FigureEditor,
            row: Int,
            column: String?,
            reason: String,
            edit: RecipeEdit,
        ) {
            val entry =
                buildMap {
                    put("row", row)
                    // A null column is left out of the entry rather than stored as null.
                    column?.let { put("column", it) }
                    put("reason", reason.trim())
                }
            // Any entry at the same row and column is dropped first, so each place has one entry
            // and the newest goes last.
            val kept = editor.excluded().filterNot { editor.isAt(it, row, column) }
            edit.set(listOf("data", "exclude"), kept + entry)
        }

        /** Taking a left-out row back in: drop it from the list; an empty list is no entry at all. */
        private fun takeInAgainStep(
            editor: FigureEditor,
            row: Int,
            column: String?,
            edit: RecipeEdit,
        ) {
            val kept = editor.excluded().filterNot { editor.isAt(it, row, column) }
            // Removing the last entry drops the exclude key instead of writing an empty list.
            if (kept.isEmpty()) edit.remove("data", "exclude") else edit.set(listOf("data", "exclude"), kept)
        }

        /** Writes the whole panel list into the recipe. */
        private fun panelsStep(
            new: List<Map<String, Any?>>,
            edit: RecipeEdit,
        ) {
            edit.set(listOf("panels"), new)
        }

        private fun addPanelStep(
            figure: String,
            list: List<Map<String, Any?>>,
        ): List<Map<String, Any?>> = list + mapOf("figure" to figure)

        private fun removePanelStep(
            index: Int,
            list: List<Map<String, Any?>>,
        ): List<Map<String, Any?>> = if (index !in list.indices) list else list.filterIndexed { i, _ -> i != index }

        private fun movePanelStep(
            from: Int,
            to: Int,
            now: List<Map<String, Any?>>,
        ): List<Map<String, Any?>> {
            // This early return also covers an empty list, where coerceIn(0, -1) would throw.
            if (from !in now.indices) return now
            val moved = now.toMutableList()
            // The target is clamped before the removal runs, against the full size. For [A,B,C],
            // moving 0 to 5 clamps to 2, and A is then appended to [B,C], giving [B,C,A].
            moved.add(to.coerceIn(0, moved.size - 1), moved.removeAt(from))
            return moved
        }

        /**
         * Relabels a panel, or un-relabels it: a blank entry drops the `label` key, any other
         * entry is stored trimmed. */
        private fun setPanelLetterStep(
            index: Int,
            letter: String?,
            now: List<Map<String, Any?>>,
        ): List<Map<String, Any?>> =
            now.mapIndexed { i, p ->
                when {
                    i != index -> p
                    letter.isNullOrBlank() -> p - "label"
                    else -> p + ("label" to letter.trim())
                }
            }

        /** "Looked right": drops the recipe's draft mark. */
        private fun confirmDraft(edit: RecipeEdit) {
            edit.remove("draft")
        }

        private fun drawn(
            editor: FigureEditor,
            now: Recipe,
            engine: FigureEngine,
        ): DrawnFigure = engine.draw(editor.name, now)

        private fun render(
            editor: FigureEditor,
            options: RenderOptions,
            engine: FigureEngine,
        ): RenderReport = engine.render(editor.name, options)
    }
}
