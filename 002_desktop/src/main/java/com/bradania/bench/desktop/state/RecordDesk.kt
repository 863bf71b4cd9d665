package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.Signals
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import com.bradania.family.BenchAnswer
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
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
    private val answers: (String) -> BenchAnswer = ::initAnswer,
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
                state.update { it.copy(follows = earlier) }
            }
        }
        // Unsaved edits are restored only after the file has been taken.
        restore(record.id ?: record.file)
    }

    /** A record that does not exist yet. */
    internal suspend fun begin(follows: RecordFile?) {
        state.update {
            it.copy(
                follows = follows,
                nav = Spot.Page to nextLook(),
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
        val kept = files.work { it.unsavedFor(key) } ?: return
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
    }
}
