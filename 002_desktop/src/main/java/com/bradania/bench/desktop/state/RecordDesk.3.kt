package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class RecordDesk(
    private val files: StudyFiles,
    private val isReadOnly: Boolean,
) {
    private val state = MutableStateFlow(DeskView())

    /** Unsaved text, keyed by field; present only for fields being edited. */
    private val edits = mutableMapOf<Field, String>()

    /** Marks added to a field since its last save. */
    private val added = mutableMapOf<Field, List<Marks.Mark>>()

    /** Fields whose input is still being composed; they are saved only when saving all. */
    private val composing = mutableSetOf<Field>()

    /** Whether the title counts as done; until then a record is only created when saving all. */
    private var titleIsDone = false

    /**
     * Writes the pending edits into the record, creating it first if there is none. A change on
     * disk makes it re-read and try again, for up to four passes. Returns whether no edits are left.
     */
    private suspend fun save(all: Boolean = false): Boolean {
        if (isReadOnly || state.value.trouble != null) return edits.isEmpty()
        return try {
            if (state.value.record == null && !create(all)) return edits.isEmpty()
            var pass = 0
            while (pass < 4) {
                // Fields with a refusal or with theirs set are left out, so a pass never resends
                // them.
                val unFinished = edits.filterKeys { field ->
                    (all || field !in composing) &&
                        state.value.fields.getValue(field).let { s -> s.theirs == null && s.refusal == null }
                }
                if (unFinished.isEmpty()) {
                    state.update { it.copy(offline = false) }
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
            state.update { it.copy(trouble = Refusal(Spot.Page, e.reason)) }
            edits.isEmpty()
        } catch (e: Exception) {
            // Only disk failures are absorbed here; the pending edits stay for a later save.
            if (!e.isOfTheDisk()) throw e
            state.update { it.copy(offline = true) }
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
            setField(Field.Title) { it.copy(text = record.title) }
        } else if (state.value.text(Field.Title) == title) {
            edits.remove(Field.Title)
        }
        took(record)
        files.work { refresh(state.value.record) }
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

}
