package com.bradania.bench.desktop.state

import com.bradania.family.BenchAnswer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Holds the state of one record being edited and writes it back through StudyFiles.
class RecordDesk(
    private val files: StudyFiles,
    private val unsaved: UnsavedStore,
    // A read-only desk neither saves nor keeps unsaved work when it is left.
    private val isReadOnly: Boolean = false,
    private val answers: (String) -> BenchAnswer? = { null },
) {

    private val state = MutableStateFlow(DeskView())
    private val edits = HashMap<Field, String>()     // the newest words you wrote here
    private val added = HashMap<Field, MutableList<Marks.Mark>>()   // marks added here
    private val composing = HashSet<Field>()         // an IME is mid-phrase in these
    private val mutex = Mutex()
    private var saving: Job? = null
    private var judging: Job? = null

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
            files.work {
                // Nothing typed drops any stored unsaved work for this key.
                if (typed.isEmpty()) unsaved.drop(root.toString(), key)
                else unsaved.save(root.toString(), key, UnsavedStore.Unsaved(v.record?.file, typed))
            }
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

}
