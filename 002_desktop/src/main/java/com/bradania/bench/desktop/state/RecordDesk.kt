package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.Signals
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.SectionKey
import com.bradania.family.BenchAnswer
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordDesk(
    private val files: StudyFiles,
    private val unsaved: UnsavedStore,
    private val scope: CoroutineScope,
    val isReadOnly: Boolean,
    private val onWritten: () -> Unit,
    private val signals: Signals = Signals.None,
    private val answers: (String) -> BenchAnswer? = { null },
) {
    private val state = MutableStateFlow(DeskView())
    val view: StateFlow<DeskView> = state

    /** What has been edited but not written. */
    private val edits = mutableMapOf<Field, String>()
    private val added = mutableMapOf<Field, List<Marks.Mark>>()

    /** Fields some device reported as in the middle of composition. */
    private val composing = mutableSetOf<Field>()

    private var titleIsDone = false

    /** A judgment is still waiting; counts as unsaved. */
    private var judgmentWaits = false

    private val mutex = Mutex()
    private var saving: Job? = null
    private var judging: Job? = null

    /** Whether a rename is due once the title is done. */
    private var renaming = false

    private var looks = 0

    private val setAside = mutableMapOf<Field, String>()

    val hasUnsaved: Boolean
        get() = edits.isNotEmpty() || judgmentWaits

    /** Opens an existing record, then puts back whatever was left unfinished. */
    internal suspend fun open(record: RecordFile) = mutex.withLock {
        state.update { it.copy(file = record.file) }
        take(record, isFirst = true)
        record.follows?.let { id ->
            files.work { it.findEarlier(id) }?.let { earlier ->
                state.update { it.copy(earlier = earlier) }
            }
        }
        // Unsaved edits are restored only after the file has been taken.
        restore(record.id ?: record.file)
    }

    /** A record that does not exist yet. */
    internal suspend fun begin(follows: RecordFile?) {
        state.update {
            it.copy(
                earlier = follows,
                look = Spot.Page to nextLook(),
            )
        }
        // Kept edits for a record not yet written are filed under "new".
        restore("new")
    }

    /**
     * Puts back edits kept from an earlier sitting wherever they differ from
     * what the record shows now.
     */
    private suspend fun restore(key: String) {
        // Nothing kept from an earlier sitting leaves the fields untouched.
        val kept = unsaved.find(files.root.toString(), key) ?: return
        val fresh = state.value.record
        for ((to, typed) in kept.typed) {
            // With no record yet, every field compares against empty text.
            val now = fresh?.let { RecordText.shown(it, to) } ?: ""
            if (RecordText.same(now, typed)) continue  // already as written

            edits[to] = typed
            // Fields whose earlier text is undecided always count as changed.
            val known = to !in kept.undecided
            val before = kept.before[to].orEmpty()
            // Counts as moved when the earlier text is undecided or the record no longer shows the
            // text the kept edit was based on, e.g. kept before "a" while the record now shows
            // "b".
            val moved = !known || !RecordText.same(now, before)
            setField(to) { it.keepTyped(typed, now, moved) }
        }
        // Nothing restored means no save is scheduled.
        if (edits.isNotEmpty()) schedule()
    }

    /** Receives what a device has typed. */
    fun typed(field: Field, text: String, isComposing: Boolean = false) {
        if (isReadOnly) return
        if (isComposing) composing.add(field) else composing.remove(field)

        val now = state.value.fields.getValue(field)

        // Unchanged text: only a finished composition of a pending edit is saved.
        if (now.text == text) {
            // A composition ending on the same text still saves a pending edit; other unchanged
            // text does nothing.
            if (!isComposing && field in edits) schedule()
            return
        }

        edits[field] = text
        // Editing any other field also marks the title as done.
        if (field != Field.Title) titleIsDone = true

        setField(field) { it.withText(text) }
        // A refusal pointing at this field's spot is cleared by the edit.
        state.update {
            if (it.refusal?.spot == spotOf(field)) it.copy(refusal = null) else it
        }
        schedule()

        // A waiting judgment is rescheduled when the fields it reads change.
        if (judgmentWaits && (field == Field.Judgment || field == Field.Next)) {
            scheduleJudgment()
        }
    }

    fun titleDone() {
        titleIsDone = true
        val fresh = state.value.record
        // Only an existing record can fall back to its saved title; a new record keeps the blank
        // title.
        if (state.value.text(Field.Title).isBlank() && fresh != null) {
            // Clearing a saved title restores the saved name.
            edits.remove(Field.Title)
            setField(Field.Title) { it.titleOnly(fresh) }
            return
        }
        renaming = true

        // With a title edit pending, only a save is scheduled here and renaming stays set.
        if (Field.Title in edits) {
            schedule()
        } else {
            scope.launch { renameNow() }
        }
    }

    private suspend fun renameNow() {
        // Clears the flag before renaming, so two launches for one titleDone rename only once.
        if (!renaming) return
        renaming = false
        renameAfterTitle()
    }


    /** Unsaved writing, by field. */

    /** A judgment is due; it is written once the page has settled and saved. */


    fun show(page: DeskPage) = state.update { view ->
        view.copy(
            page = page,
            // Notices from the result and judgment spots don't outlive a page change.
            refusal = view.refusal?.takeIf { it.spot != Spot.Result && it.spot != Spot.Judgment },
            // Any page but Facing asks for a fresh look at the refused spot, or the prediction.
            look = if (page == DeskPage.Facing) null else (view.refusal?.spot ?: Spot.Prediction) to nextLook(),
        )
    }

    /**
     * Each call yields a new number, so a fresh pair never equals the previous one and the
     * StateFlow still emits it when the spot repeats.
     */
    private fun nextLook() = ++looks

    /** Without an open record the link is only remembered; otherwise it is written first. */
    fun follow(earlier: RecordFile?) {
        if (state.value.record == null) {
            state.update { it.copy(earlier = earlier) }
            return
        }
        scope.launch {
            // The view takes the new link only when the press reports success.
            if (press(Spot.Page) { setFollows(it, earlier) }) {
                state.update { it.copy(earlier = earlier) }
            }
        }
    }

    suspend fun unlink(figure: String): Boolean = press(Spot.Result) { this.unlink(it, figure) }

    /** Renames the record's file after its title while the title isn't being edited. */
    private suspend fun renameAfterTitle() {
        val record = state.value.record ?: return
        if (isReadOnly || Field.Title in edits) return
        if (state.value.trouble != null) return
        // A null name means there is nothing to rename.
        val title = files.work { nameAfterTitle(record) } ?: return
        mutex.withLock {
            try {
                val named = files.work { rename(record, title) }
                state.update { it.copy(file = named.file) }
                took(named)
            } catch (_: RecordException) {
                // Keeps its old name.
            } catch (e: Exception) {
                // Only disk errors are swallowed here; any other exception propagates.
                if (!e.isOfTheDisk()) throw e
            }
        }
    }

    // ---- The page, on its own ----



    private fun schedule(after: Duration = SAVE_PAUSE) {
        // Cancelling the pending job restarts the pause, so a burst of edits ends in a single
        // save.
        saving?.cancel()
        saving = scope.launch { scheduleSettle(after) }
    }

    private suspend fun settle() {
        // Holding the mutex keeps a save from interleaving with a rename, which takes the same
        // lock.
        mutex.withLock { save() }
        keepUnsaved()
        renameNow()
        // A waiting judgment is written only when nothing else is judging and saving works.
        if (judgmentWaits && judging == null && !view.value.cannotSave) writeJudgment()
        // While saving fails, the page keeps retrying on RETRY_PAUSE until it succeeds.
        if (view.value.cannotSave) schedule(RETRY_PAUSE)
    }


    /** Unsaved text, keyed by field; present only for fields being edited. */

    /** Marks added to a field since its last save. */

    /** Fields whose input is still being composed; they are saved only when saving all. */

    /** Whether the title counts as done; until then a record is only created when saving all. */

    /**
     * Writes the pending edits into the record, creating it first if there is none. A change on
     * disk makes it re-read and try again, for up to four passes. Returns whether no edits are left.
     */
    private suspend fun save(all: Boolean = false): Boolean {
        if (isReadOnly || state.value.trouble != null) return edits.isEmpty()
        return try {
            if (state.value.record == null && !create(all)) return edits.isEmpty()
            var pass = 0
            while (pass < TRIES) {
                // Fields with a refusal or with theirs set are left out, so a pass never resends
                // them; a blank title is left out too, so the file keeps its title.
                val unFinished = edits.filterKeys { field ->
                    (all || field !in composing) && (field != Field.Title || edits[field]!!.isNotBlank()) &&
                        state.value.fields.getValue(field).let { s -> s.theirs == null && s.refusal == null }
                }
                if (unFinished.isEmpty()) {
                    state.update { it.copy(cannotSave = false) }
                    return edits.isEmpty()
                }
                // Not null here: the record either existed or create has just made it.
                val base = state.value.record!!
                try {
                    val written = files.work { write(base, unFinished, added) }
                    took(written.record)
                    for ((field, value) in unFinished) {
                        val refusal = written.refused[field]
                        if (refusal != null) {
                            // The edit stays; the refusal shows only while the text is still the refused one.
                            if (state.value.text(field) == value) setField(field) {
                                it.copy(refusal = refusal)
                            }
                            continue
                        }
                        added.remove(field)
                        val shown = state.value.text(field)
                        if (shown == value) edits.remove(field)
                        else edits[field] = shown // Typed on while saving: the newer text stays pending.
                    }
                    pass++
                } catch (e: RecordException) {
                    // Only a change on disk is retried; any other reason reaches the outer
                    // handler, which sets trouble and stops all later saves.
                    if (e.reason != RecordException.Reason.ChangedOnDisk) throw e
                    reread()
                    // A failed re-read leaves trouble set, so no further pass is tried.
                    if (state.value.trouble != null) return false
                    pass++
                }
            }
            edits.isEmpty()
        } catch (e: RecordException) {
            state.update { it.copy(refusal = Refusal(Spot.Page, e.reason)) }
            edits.isEmpty()
        } catch (e: Exception) {
            // Only disk failures are absorbed here; the pending edits stay for a later save.
            if (!e.isOfTheDisk()) throw e
            state.update { it.copy(cannotSave = true) }
            edits.isEmpty()
        }
    }

    /** Creates the record from the typed text; returns whether it was created. */
    private suspend fun create(all: Boolean): Boolean {
        val dirty = edits.filter { it.value.isNotBlank() }
        if (dirty.isEmpty()) edits.clear()
        // Edits that are all blank are dropped. Unless saving all, nothing is created before the
        // title is done.
        if (dirty.isEmpty() || !all && !titleIsDone) return false
        if (!all && Field.Title in composing) return false
        val title = dirty[Field.Title] ?: firstWords(dirty)
        val earlier = state.value.earlier
        val record = files.work { newRecord(title, earlier) }
        // Without a typed title the field takes the created record's.
        if (!dirty.containsKey(Field.Title)) {
            edits.remove(Field.Title)
            setField(Field.Title) { it.copy(text = record.title.orEmpty(), revision = it.revision + 1) }
        } else if (state.value.text(Field.Title) == title) {
            edits.remove(Field.Title)
        }
        took(record)
        files.work { dropNewDraft(this@RecordDesk, it) }
        return true
    }

    /** The title taken from what was typed. */
    private fun firstWords(dirty: Map<Field, String>): String {
        // Due supplies the title only when it is the sole edit.
        val text = listOf(Field.Question, Field.Prediction).firstNotNullOfOrNull { dirty[it] }
            ?: dirty.entries.first { it.key != Field.Due || dirty.size == 1 }.value
        // Every dirty value is non-blank, so a non-blank line always exists.
        val line = text.lines().first { it.isNotBlank() }.replace(Citations.BRACKET, "").trimStart('>', '-', '*', ' ')
        // Falls back to "record" when the cleaned line leaves nothing.
        return Names.of(line, 40).ifEmpty { "record" }
    }


    // Picks up what changed on disk: only the facts when the text is unchanged, otherwise the whole record.
    internal suspend fun lookAtDisk() =
        mutex.withLock {
            val v = state.value
            val file = v.file ?: return@withLock
            val disk = files.work { lookAtDiskRecord(file, v, it) }
            // The facts-only path needs no trouble showing, a disk copy that was read, and text
            // identical to the shown record; anything else goes through a full rebase.
            if (v.trouble == null && disk != null && disk.text == v.record?.text) {
                val fresh = files.work { lookAtDiskFacts(disk, it) }
                val old = v.history.map { it.file }
                val now = fresh.history.map { it.file }
                // Only a changed list of history files updates state, and only then is the
                // prediction refreshed.
                if (now != old) state.update { it.copy(prediction = fresh.prediction, history = fresh.history) }
            } else {
                rebase(disk)
            }
        }.also { keepUnsaved() }
            .also { if (edits.isNotEmpty() && state.value.trouble == null) schedule() }

    private suspend fun reread() {
        val old = state.value.record ?: return
        rebase(files.work { rereadRecord(old, it) })
    }

    private suspend fun rebase(disk: RecordFile?) {
        when {
            disk == null ->
                state.update { it.copy(trouble = Trouble.Gone) }
            disk.format == RecordFile.Format.Newer ->
                state.update { it.copy(trouble = Trouble.Newer(disk.text)) }
            disk.format == RecordFile.Format.Unreadable ->
                state.update { it.copy(trouble = Trouble.Unreadable(disk.text)) }
            else ->
                take(disk, isFirst = false)
        }
    }

    private suspend fun take(disk: RecordFile, isFirst: Boolean) {
        if (!disk.isWritable) {
            // A record that can't be written is shown as trouble instead of being taken in.
            state.update {
                it.copy(
                    trouble =
                        if (disk.format == RecordFile.Format.Newer) {
                            Trouble.Newer(disk.text)
                        } else {
                            Trouble.Unreadable(disk.text)
                        },
                )
            }
            return
        }
        val base = state.value.record
        for (f in Field.entries) {
            // With no record shown yet, head is null, so the unchanged-on-disk branch can't match.
            val head = base?.let { RecordText.shown(it, f) }
            val incoming = RecordText.shown(disk, f)
            val mine = edits[f]
            // Order matters: a field unchanged on disk keeps any local edit, an unedited field
            // takes the disk text, an edit matching disk is dropped, and anything else is a
            // conflict.
            when {
                isFirst -> setField(f) { takeFirst(incoming, it) }
                head != null && RecordText.same(head, incoming) -> Unit
                mine == null -> setField(f) { takeNew(incoming, it) }
                RecordText.same(mine, incoming) -> {
                    edits.remove(f)
                    setField(f) { takeDropped(it) }
                }
                else -> setField(f) { takeConflict(incoming, it) }
            }
        }
        // Trouble is cleared only after every field has been merged.
        state.update { it.copy(trouble = null) }
        show(disk)
        if (base == null) {
            // A newly opened record that isn't a draft and already has a locked prediction,
            // a result or a judgment opens to the facing page; anything else to the writing page.
            state.update { v ->
                val facing =
                    !disk.isDraft &&
                        ((v.prediction?.isLocked == true) || (v.prediction?.hasResult == true) || v.judgment != null)
                val to = if (facing) DeskPage.Facing else DeskPage.Writing
                v.copy(page = to)
            }
        }
    }

    private suspend fun took(record: RecordFile) {
        show(record)
        onWritten()
    }



    /** Shows [record] on the desk; a waiting judgment and next step are kept as they are. */
    private suspend fun show(record: RecordFile) {
        val facts = files.work { facts(record) }
        state.update {
            it.copy(
                file = record.file,
                record = record,
                prediction = facts.prediction,
                history = facts.history,
                judgment = if (judgmentWaits) it.judgment else record.judgment,
                next = if (judgmentWaits) it.next else record.next,
                cannotSave = false,
            )
        }
    }

    // ── Conflicts: keep mine, take theirs, or keep both.

    /** Keeps my side of [field]. */
    fun keepMine(field: Field) {
        setField(field) { it.copy(theirs = null) }
        schedule(Duration.ZERO)
    }

    /** Takes their text for [field] in place of mine. */
    fun takeTheirs(field: Field) {
        val theirs = state.value.fields.getValue(field).theirs ?: return
        edits.remove(field) // their text replaces any typed edit
        setField(field) { it.copy(text = theirs, revision = it.revision + 1, theirs = null) }
        scope.launch { keepUnsaved() }
    }

    /** Weave both — theirs, then mine below — and keep the woven text as a typed edit. */
    fun keepBoth(field: Field) {
        val now = state.value.fields.getValue(field)
        // With no pending conflict there is nothing to weave, and the field is left untouched.
        val theirs = now.theirs ?: return
        // For example, theirs "a\n" and mine "  b" give "a\n\nb": the facing edges are trimmed so
        // exactly one blank line separates the two.
        val woven = theirs.trimEnd() + "\n\n" + now.text.trimStart()
        edits[field] = woven
        setField(field) { it.copy(text = woven, revision = it.revision + 1, theirs = null) }
        schedule(Duration.ZERO)
    }

    // ── Putting back, confirming, locking and linking.

    /**
     * Puts the shown record back and saves it; a disk failure is marked on the desk
     * instead of thrown.
     */
    suspend fun putBack() {
        mutex.withLock {
            try {
                state.value.record?.let { record ->
                    take(files.work { putBack(record) }, isFirst = false)
                    save()
                }
            } catch (caught: Exception) {
                // Only disk failures become a mark on the desk; any other exception leaves through
                // withLock, which releases the mutex first.
                if (!caught.isOfTheDisk()) throw caught
                state.update { it.copy(cannotSave = true) }
            }
        }
        // Runs after the lock is released, and is reached on success or a marked disk failure but
        // not when another error is rethrown.
        keepUnsaved()
    }

    /** Confirms the draft. */
    suspend fun confirmDraft(): Boolean = press(Spot.Draft) { confirmDraft(it) }

    /** Locks the prediction; a blank prediction without a record is refused. */
    suspend fun lock(): Boolean {
        val snapshot = state.value
        // Refused only when there is neither a record nor any non-blank prediction text.
        if (snapshot.record == null && snapshot.text(Field.Prediction).isBlank()) {
            refuse(Spot.Prediction, RecordException.Reason.EmptyPrediction)
            return false
        }
        // Read before pressing, because the press may replace the shown record.
        val withFigures = snapshot.record?.figures?.isNotEmpty() == true
        val locked = press(Spot.Prediction) { lock(it) }
        if (locked) {
            state.update { it.copy(page = DeskPage.Facing) }
            signals.predictionLocked(withFigures)
        }
        return locked
    }

    /** Links [figure] as the result. */
    suspend fun link(figure: String): Boolean {
        val linked = press(Spot.Result) { link(it, figure) }
        if (linked) {
            // Read after linking, so it reflects the record as it stands once the result is
            // linked.
            val sealed = state.value.record?.predictionLocked != null
            signals.resultLinked(sealed, false)
        }
        return linked
    }


    /** A pending judgment save, if any. */
    /** The current page's judgment words, held while the judgment is away. */

    /** Give a field's page the heading [heading], then reload the record. */
    suspend fun name(field: Field, heading: String) {
        if (press(Spot.Page) {
                applyHeading(field, heading, this, it)
            }
        ) mutex.withLock {
            state.value.record?.let { take(it, edits.isEmpty()) }
        }
    }

    /** Decide the record, or keep deciding while it is open. */
    fun judge(judgment: Judgment) {
        val v = state.value
        // Picking the judgment already shown does nothing, unless the last refusal was for the
        // judgment; then the same pick retries.
        if (isReadOnly || v.judgment == judgment && v.refusal?.spot != Spot.Judgment) return
        if (v.record?.isDraft == true) return refuse(Spot.Judgment, RecordException.Reason.Draft)
        // Any judgment other than Undecided needs prediction text first.
        if (judgment != Judgment.Undecided && v.text(Field.Prediction).isBlank()) return refuse(Spot.Judgment, RecordException.Reason.JudgmentNeedsPrediction)
        // Setting judgmentWaits makes the scheduled write go ahead; clearing the refusal drops any
        // earlier judgment refusal.
        state.update { it.copy(judgment = judgment, refusal = null) }; judgmentWaits = true
        // The words count as "back" when the pick equals the record's saved judgment.
        wordsOf(Field.Judgment, judgment == v.record?.judgment, SectionKey.Judgment)
        scheduleJudgment()
    }

    /** Record where the prediction ends up, or keep choosing while it waits. */
    fun choose(next: NextStep) {
        // A next step can only be chosen once some judgment is picked.
        if (isReadOnly || state.value.judgment == null || state.value.next == next) return
        state.update { it.copy(next = next) }; judgmentWaits = true
        wordsOf(Field.Next, next == state.value.record?.next, SectionKey.Next)
        scheduleJudgment()
    }

    /**
     * Moving away from the saved choice sets aside and clears words that
     * match the newest judgment entry's section; moving back restores them
     * if the field is still blank.
     */
    private fun wordsOf(field: Field, isBack: Boolean, section: SectionKey) {
        val text = state.value.text(field)
        val kept = setAside[field]
        when {
            isBack && kept != null && text.isBlank() -> replace(field, kept)
            !isBack && text.isNotBlank()
                && state.value.judgments.firstOrNull()?.sections?.find { it.key == section }?.text
                    ?.let { RecordText.same(Marks.hide(it).text, text) } == true -> {
                setAside[field] = text
                replace(field, "")
            }
        }
        // Going back always drops the set-aside words, even when the field was not blank and
        // nothing was restored.
        if (isBack) setAside.remove(field)
    }

    /** Wait a moment for the next judgment control, then save the decision. */
    private fun scheduleJudgment() {
        // Cancelling the pending save folds quick successive picks into one write.
        judging?.cancel()
        judging = scope.launch {
            delay(
                JUDGMENT_PAUSE.takeIf {
                    state.value.next != null && state.value.text(Field.Judgment).isNotBlank()
                } ?: LONGER_PAUSE
            )
            // Clearing judging first stops a later schedule from cancelling this write once it is
            // underway.
            judging = null; writeJudgment()
        }
    }

    /** Write the latest judgment choices as one page change. */
    private suspend fun writeJudgment() {
        if (!judgmentWaits) return
        val (judgment, next) = state.value.let { it.judgment to it.next }
        if (judgment == null) return
        // applyJudgment sets this when a judgment was actually made, so the signal fires only
        // then.
        val judged = Ref.BooleanRef()
        val done = press(Spot.Judgment) { record ->
            applyJudgment(judgment, next, judged, this, record)
        }
        if (done && judged.element) signals.judged(judgment, next, state.value.record?.predictionLocked != null)
        // A pick made while this write was away is still protected by the
        // pending save.
        if (done && state.value.judgment == judgment && state.value.next == next)
            { judgmentWaits = false; setAside.clear() }
        // A failed save rolls the picks back to the record's saved ones, unless the record cannot
        // be saved right now; then they stay pending.
        if (!done && !state.value.cannotSave)
            { judgmentWaits = false; state.update { it.copy(judgment = it.record?.judgment, next = it.record?.next) } }
    }


    // ------------------------------------------------------------------
    // Saving
    // ------------------------------------------------------------------

    /**
     * Saves what is held, then writes the record through [write], trying again while the file
     * changed on disk but still says the same. A refused write is shown at the spot it concerns.
     *
     * @return true when the record was pressed.
     */
    private suspend fun press(
        spot: Spot,
        write: StudyFiles.(RecordFile) -> RecordFile,
    ): Boolean {
        state.update { it.copy(refusal = null) }
        val done = mutex.withLock {
            // Held edits are saved first so the check below and the write see them.
            save(all = true)
            // Any field still holding their text or a refusal blocks the press. A field without a
            // refusal is reported as ChangedOnDisk.
            val held = state.value.fields.entries.firstOrNull { (_, t) ->
                t.theirs != null || t.refusal != null
            }
            if (held != null) {
                refuse(spotOf(held.key), held.value.refusal ?: RecordException.Reason.ChangedOnDisk)
                return@withLock false
            }
            if (state.value.cannotSave || state.value.trouble != null) return@withLock false
            try {
                // At most four writes. If every one meets ChangedOnDisk and the reloaded record
                // still says the same, this ends with false and no refusal is shown.
                repeat(TRIES) {
                    // Base is read again on each attempt, so after reread() the write starts from
                    // what is on disk.
                    val base = state.value.record ?: return@withLock false
                    try {
                        took(files.work { write(this, base) })
                        return@withLock true
                    } catch (e: RecordException) {
                        if (e.reason != RecordException.Reason.ChangedOnDisk) throw e
                        // Changed on disk since it was read: load what is there, and try again
                        // only when it still says the same.
                        reread()
                        // Rethrowing hands the error to the outer catch, which shows the refusal.
                        // The first attempt's base is compared, so a record that has drifted is
                        // never written over.
                        if (state.value.trouble != null || !saysTheSame(base, state.value.record)) throw e
                    }
                }
                false
            } catch (e: RecordException) {
                refuse(
                    when {
                        // These reasons are shown at their own spot, whatever spot the caller
                        // gave.
                        e.reason in OF_THE_PREDICTION -> Spot.Prediction
                        e.reason == RecordException.Reason.InvalidFrontMatter && e.detail.contains("due") -> Spot.Due
                        else -> spot
                    },
                    e.reason,
                )
                false
            } catch (e: Exception) {
                // A disk failure blocks saving until the scheduled retry; anything else goes on up.
                if (!e.isOfTheDisk()) throw e
                state.update { it.copy(cannotSave = true) }
                false
            }
        }
        // This runs outside the lock after every outcome, refused ones included.
        keepUnsaved()
        if (state.value.cannotSave) schedule(RETRY_PAUSE)
        return done
    }

    /** Whether [b] says the same as [a]: same figures, flags and shown text in every field. */
    private fun saysTheSame(a: RecordFile, b: RecordFile?): Boolean =
        b != null &&
            a.figures == b.figures &&
            a.isDraft == b.isDraft &&
            a.judgment == b.judgment &&
            a.next == b.next &&
            listOf(Field.Prediction, Field.Criteria, Field.Due, Field.Result, Field.Judgment, Field.Next)
                .all { RecordText.shown(a, it) == RecordText.shown(b, it) }

    private fun refuse(spot: Spot, reason: RecordException.Reason) {
        state.update { it.copy(refusal = Refusal(spot, reason), look = spot to nextLook()) }
    }

    /** The raw text of a field as it stands. */
    private fun raw(v: DeskView, field: Field): String {
        val record = v.record
        // When written() gives null, the field text is restored with its added marks instead.
        if (record != null) RecordText.written(record, field, v.text(field), added[field].orEmpty())?.let { return it }
        return Marks.restore(v.text(field), added[field].orEmpty())
    }

    /** Every citation in the question, prediction and criteria of [v], paired with its field. */
    fun grounds(v: DeskView): List<Pair<Field, Citation>> {
        return listOf(Field.Question, Field.Prediction, Field.Criteria)
            .flatMap { f -> Citations.of(raw(v, f)).map { f to it } }
    }

    /**
     * Appends the citation's paragraph to the question and records its mark lines,
     * unless the question already contains that paragraph.
     */
    fun add(citation: Citation) {
        val cur = state.value.text(Field.Question)
        // contains is a substring test, so a paragraph that already appears anywhere in the
        // question, even inside a longer paragraph, adds neither text nor marks.
        if (cur.contains(citation.paragraph)) return // already a layer of this question
        val pending = added[Field.Question] ?: emptyList()
        // New marks are appended to any still pending for the question, never replacing them.
        added[Field.Question] = pending +
            citation.markLines.map { Marks.Mark(it, citation.paragraph, Int.MAX_VALUE) }
        replace(
            Field.Question,
            if (cur.isBlank()) citation.paragraph else cur.trimEnd() + "\n\n" + citation.paragraph,
        )
    }

    fun remove(field: Field, citation: Citation) =
        replace(field, Citations.without(state.value.text(field), citation))

    /**
     * Pastes blocks of one file into the field's section. Each added block is
     * signalled with [via], and the record is bound afterwards.
     */
    suspend fun paste(field: Field, blocks: List<Grounds.Block>, via: String): Grounds.Adding? {
        val section = field.section ?: return null
        if (isReadOnly || blocks.isEmpty()) return null
        // Only the first block is checked, since all blocks come from one file.
        if (!hasFile(blocks.first())) return null
        var adding: Grounds.Adding? = null
        // The lambda's value is the record to write; when beside returns null nothing was written,
        // and no signal or binding follows.
        beside { studies, rec ->
            adding = Grounds.paste(studies, rec, section, blocks)
            adding!!.record
        } ?: return null
        // adding is a captured var, so it is copied into a val before use.
        val done = adding ?: return null
        done.added.forEach { g ->
            signals.groundAdded(via, g.link.edition.id, done.target.key.id)
        }
        bindNow()
        return done
    }

    /**
     * Adds one block to a section, optionally with a mark. Returns null when the
     * desk is read-only or nothing was written.
     */
    suspend fun receive(wanted: SectionKey, block: Grounds.Block, mark: String?): Grounds.Adding? {
        if (isReadOnly) return null
        var adding: Grounds.Adding? = null
        beside { studies, rec ->
            adding = Grounds.receive(studies, rec, wanted, block, mark)
            adding!!.record
        } ?: return null
        return adding
    }

    /** Removes a block from the field's section; false when the field has no section or nothing was written. */
    suspend fun removeGround(field: Field, block: Grounds.Block): Boolean {
        val section = field.section ?: return false
        return removeGround(section, block, quiet = false)
    }

    /** Removes a block from a section; [quiet] skips the removal signal. */
    suspend fun removeGround(key: SectionKey, block: Grounds.Block, quiet: Boolean): Boolean {
        val removed = beside { studies, rec ->
            val r = Grounds.remove(studies, rec, key, block)
            r
        }
        // Signals only when a removal was written.
        if (removed != null && !quiet) signals.groundRemoved(Grounds.stateOf(block))
        return removed != null
    }

    /**
     * Rebinds the record when a keyed section's text differs from what its grounds
     * answer; does nothing when read-only or in trouble.
     */
    suspend fun bindNow() {
        val r = state.value.record ?: return
        if (isReadOnly || state.value.trouble != null) return
        // Sections without a key are skipped; when every keyed section already matches, nothing is
        // written.
        if (r.sections.all { it.key == null || answered(it.text) == lf(it.text) }) return
        var bound: List<Pair<String, String>> = emptyList()
        beside { studies, base ->
            val res = Grounds.bindNow(studies, base, answers)
            bound = res.bound
            res.record
        } ?: return
        bound.forEach { (key, state) -> signals.groundBound(key, state) }
    }

    /** The section's text as its grounds answer it today; [bindNow] compares it with the saved text. */
    private fun answered(section: String): String = Grounds.answered(section) { b ->
        answers(b.passageId)
    }


    /**
     * Makes sure a record is open, creating one titled after [first] when none is.
     * Returns whether a record is open afterwards.
     */
    private suspend fun hasFile(first: Grounds.Block): Boolean {
        if (state.value.record != null) return true
        mutex.withLock {
            save(true)
            // Checked again under the lock because another caller may have opened a record, or hit
            // trouble, after the unlocked check above.
            if (state.value.record == null && state.value.trouble == null && !state.value.cannotSave) {
                try {
                    val title = Names.of(first.quoteText.ifBlank { first.citationText }, 40)
                        .ifEmpty { "record" }
                    val record = files.work { createRecord(title, this@RecordDesk, it) }
                    setField(Field.Title) { titleFieldOf(record, it) }
                    took(record)
                    files.work { dropNewDraft(this@RecordDesk, it) }
                } catch (e: RecordException) {
                    refuse(Spot.Page, e.reason)
                } catch (e: Exception) {
                    if (!e.isOfTheDisk()) throw e
                    // The disk refused the write, so stop trying to save.
                    state.update { it.copy(cannotSave = true) }
                }
            }
        }
        return state.value.record != null
    }

    /**
     * Writes a new record from the open one with [write]. When the open record
     * changed on disk it is reread and the write tried again, up to four times.
     */
    private suspend fun beside(write: (StudyFiles, RecordFile) -> RecordFile): RecordFile? {
        if (isReadOnly) return null
        mutex.withLock {
            // Only a ChangedOnDisk failure rereads and loops. After the fourth such failure the
            // write gives up and returns null.
            repeat(TRIES) {
                val base = state.value.record ?: return null
                if (state.value.trouble != null) return null
                try {
                    val written = files.work { writeOn(write, base, it) }
                    // A write that returns the same record leaves it as is rather than taking it
                    // again.
                    if (written != base) took(written)
                    return written
                } catch (e: RecordException) {
                    if (e.reason != RecordException.Reason.ChangedOnDisk) {
                        refuse(Spot.Page, e.reason)
                        return null
                    }
                    reread()
                } catch (e: Exception) {
                    // Errors not from the disk propagate. Disk errors here return null without
                    // setting cannotSave.
                    if (!e.isOfTheDisk()) throw e
                    return null
                }
            }
            return null
        }
    }

    private fun replace(field: Field, text: String) {
        typed(field, text)
        // The revision goes up after typed runs.
        setField(field) { it.replaceRevision() }
    }



    suspend fun leave() {
        // Pending save and judgment jobs are cancelled first so they cannot run alongside or after
        // the final save below.
        saving?.cancel()
        judging?.cancel()
        // A read-only desk stops here, before composing is cleared or anything is saved or kept.
        if (isReadOnly) return
        // Nothing is being composed any more once the desk is left.
        composing.clear()
        // The final save takes the mutex so it never overlaps another save that holds it.
        mutex.withLock {
            save(true)
        }
        writeJudgment()
        keepUnsaved()
        return renameNow()
    }

    // Keeps what was typed so it can be restored later.
    private suspend fun keepUnsaved() {
        val v = state.value
        if (!isReadOnly && (v.record != null || v.trouble == null)) {
            // Without a record, id or file, work is kept under "new".
            val key = v.record?.let { it.id ?: it.file ?: "new" } ?: "new"
            // Fields still being composed and a blank title are left out.
            val typed = if (v.record == null && !v.cannotSave) emptyMap<Field, String>() else edits.filterKeys { field ->
                field !in composing && (field != Field.Title || edits[field]!!.isNotBlank())
            }.toMap()
            // Nothing typed drops any stored unsaved work for this key.
            files.work { keepUnsaved(it, key, typed, v, this@RecordDesk) }
        }
    }

    private fun setField(field: Field, change: (FieldView) -> FieldView) {
        // getValue throws unless the field already has a view in the state.
        state.update { it.copy(fields = it.fields + (field to change(it.fields.getValue(field)))) }
    }

    // The spot on the page that a field belongs to.
    private fun spotOf(field: Field): Spot = when (field) {
        Field.Title, Field.Question -> Spot.Page
        Field.Prediction, Field.Criteria -> Spot.Prediction
        Field.Result, Field.Tried -> Spot.Result
        Field.Judgment, Field.Next, Field.Why -> Spot.Judgment
        Field.Due -> Spot.Due
    }



    // unsaved edits, stored per study root and key

    private fun createRecord(title: String, desk: RecordDesk, work: StudyFiles): RecordFile =
        work.create(title, desk.state.value.earlier)

    /** A fresh title field showing the record's title, one revision past [field]. */
    private fun titleFieldOf(record: RecordFile, field: FieldView): FieldView =
        FieldView(RecordText.shown(record, Field.Title), field.revision + 1)

    /** Only the record's title, put back from outside. */
    private fun FieldView.titleOnly(record: RecordFile): FieldView = titleFieldOf(record, this)

    private fun writeOn(write: (StudyFiles, RecordFile) -> RecordFile, base: RecordFile, work: StudyFiles): RecordFile =
        write(work, base)

    // drops the unsaved draft kept under the "new" key for this study
    private fun dropNewDraft(desk: RecordDesk, work: StudyFiles) {
        desk.unsaved.drop(work.root.toString(), "new")
    }

    /**
     * Text stays the same while the revision goes up by one, e.g. 4 becomes 5.
     */
    private fun FieldView.replaceRevision(): FieldView = copy(revision = revision + 1)

    /** Keeps what was typed together with the record's text it replaces, or drops the entry
     *  under [key] when nothing was typed. */
    private fun keepUnsaved(work: StudyFiles, key: String, typed: Map<Field, String>, view: DeskView, desk: RecordDesk) {
        // Nothing typed means no draft, so any stale entry under this key is removed rather than
        // kept.
        if (typed.isEmpty()) {
            desk.unsaved.drop(work.root.toString(), key)
            return
        }
        // For each typed field, store the record's current shown text as the base it replaced;
        // with no record open, that base is empty text.
        val before = typed.keys.associateWith { f -> view.record?.let { RecordText.shown(it, f) } ?: "" }
        // Only fields whose view holds a "theirs" value are stored as conflicted, together with
        // the id of the earlier record, if any.
        desk.unsaved.keep(
            UnsavedStore.Unsaved(work.root.toString(), key, before, typed, typed.keys.filter { f -> view.fields.getValue(f).theirs != null }.toSet(), view.earlier?.id),
        )
    }

    /** Names [field]'s section [heading] in [record]. */
    private fun applyHeading(field: Field, heading: String, files: StudyFiles, record: RecordFile): RecordFile {
        val key = field.section ?: return record
        return files.writer.nameSection(record, key, heading)
    }

    /** Judges [record] unless it already says [judgment] and [next]; [judged] tells whether it did. */
    private fun applyJudgment(
        judgment: Judgment,
        next: NextStep?,
        judged: Ref.BooleanRef,
        files: StudyFiles,
        record: RecordFile,
    ): RecordFile {
        if (record.judgment == judgment && record.next == next) return record
        judged.element = true
        return files.writer.judge(record, judgment, next)
    }

    /** The record in [file] as the disk has it now, or null when it is gone. */
    private fun lookAtDiskRecord(file: String, view: DeskView, files: StudyFiles): RecordFile? =
        files.find(file, view.record?.id)

    private fun lookAtDiskFacts(disk: RecordFile, files: StudyFiles): RecordFacts = files.facts(disk)

    private fun rereadRecord(old: RecordFile, files: StudyFiles): RecordFile? = files.find(old.file, old.id)

    /** The field as a record first shows it. */
    private fun takeFirst(incoming: String, field: FieldView): FieldView =
        FieldView(incoming, field.revision + 1)

    /** An unedited field takes the disk's text. */
    private fun takeNew(incoming: String, field: FieldView): FieldView =
        field.copy(text = incoming, revision = field.revision + 1, theirs = null)

    /** An edit that the disk now says as well: nothing is left to decide. */
    private fun takeDropped(field: FieldView): FieldView = field.copy(theirs = null)

    /** Mine and theirs differ: theirs is offered beside mine. */
    private fun takeConflict(incoming: String, field: FieldView): FieldView = field.copy(theirs = incoming)

    /** Waits the given time, then clears the saving state and settles the desk. */
    private suspend fun scheduleSettle(after: Duration) {
        delay(after)
        // Cleared before settle runs, so settle sees the desk as not saving.
        saving = null
        settle()
    }

    companion object {
        private val SAVE_PAUSE = 800.toDuration(DurationUnit.MILLISECONDS)
        private val JUDGMENT_PAUSE = 3.toDuration(DurationUnit.SECONDS)
        private val LONGER_PAUSE = 12.toDuration(DurationUnit.SECONDS)
        private val RETRY_PAUSE = 10.toDuration(DurationUnit.SECONDS)
        private const val TRIES = 4

        private val OF_THE_PREDICTION = setOf(
            RecordException.Reason.EmptyPrediction,
            RecordException.Reason.TextBreaksSections,
        )

        /** Headings of the sections without a key, or none when the record already has a prediction. */
        fun possiblePredictions(record: RecordFile): List<String> {
            // Any existing prediction section rules out all candidates; otherwise keyless sections
            // are offered in record order.
            val prediction = record.section(SectionKey.Prediction)
            return if (prediction != null) emptyList()
            else record.sections.filter { it.key == null }.map { it.heading }
        }
    }
}
