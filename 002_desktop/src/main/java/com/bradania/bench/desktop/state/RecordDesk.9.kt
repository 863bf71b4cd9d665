package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordDesk(
    private val files: StudyFiles,
    private val isReadOnly: Boolean,
) {
    private val state = MutableStateFlow(DeskView())
    private val mutex = Mutex()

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
                    val record = files.work { it.create(title, grounds) }
                    setField(Field.Title) { it.copy(text = record.title) }
                    took(record)
                    files.work { it.keep(grounds) }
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
            repeat(4) {
                val base = state.value.record ?: return null
                if (state.value.trouble != null) return null
                try {
                    val written = files.work { write(it, base) }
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
        // The error is cleared after typed runs.
        setField(field) { it.copy(error = null) }
    }
}
