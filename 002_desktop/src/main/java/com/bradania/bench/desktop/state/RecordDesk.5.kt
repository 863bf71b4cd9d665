package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.Signals
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration

/**
 * The desk over one study's record: [state] is what the page shows, [edits] holds
 * typed field text, and [mutex] keeps putting back one at a time.
 */
class RecordDesk(
    private val files: StudyFiles,
    private val scope: CoroutineScope,
    private val signals: Signals,
) {

    private val state = MutableStateFlow(DeskView())
    private val edits = mutableMapOf<Field, String>()
    private var judgmentWaits = false
    private val mutex = Mutex()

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
                failureMark = false,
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
        setField(field) { it.copy(text = theirs, theirs = null) }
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
        setField(field) { it.copy(text = woven, theirs = null) }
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
                state.update { it.copy(failureMark = true) }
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
}
