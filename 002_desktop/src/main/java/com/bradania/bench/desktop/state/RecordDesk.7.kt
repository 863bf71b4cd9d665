package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This part of the RecordDesk class presses a record to disk, retries after a conflict, decides
// whether two records say the same thing, records a refusal, and builds the raw text of a field.
// The members it uses that are declared elsewhere in the class are:
//   private fun nextLook(): Int
//   private fun schedule(after: Duration)
//   private suspend fun save(all: Boolean): Boolean
//   private suspend fun reread()
//   private suspend fun took(record: RecordFile)
//   private suspend fun keepUnsaved()
//   private fun spotOf(field: Field): Spot
//   companion: RETRY_PAUSE: Duration, OF_THE_PREDICTION: Set<RecordException.Reason>
class RecordDesk(
    private val files: StudyFiles,
    private val state: MutableStateFlow<DeskView>,
    private val added: Map<Field, List<Marks.Mark>>,
    private val mutex: Mutex,
) {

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
        write: (StudyFiles, RecordFile) -> RecordFile,
    ): Boolean {
        state.update { it.copy(notice = null) }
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
                repeat(4) {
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
        state.update { it.copy(notice = Refusal(spot, reason), forcedFrontMatter = spot to nextLook()) }
    }

    /** The raw text of a field as it stands. */
    private fun raw(v: DeskView, field: Field): String {
        val record = v.record
        // When written() gives null, the field text is restored with its added marks instead.
        if (record != null) RecordText.written(record, field, v.text(field), added[field].orEmpty())?.let { return it }
        return Marks.restore(v.text(field), added[field].orEmpty())
    }
}
