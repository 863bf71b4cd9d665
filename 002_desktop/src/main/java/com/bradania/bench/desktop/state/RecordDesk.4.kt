package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordDesk(
    private val files: StudyFiles,
    private val onWritten: () -> Unit,
) {
    private val state = MutableStateFlow(DeskView())
    private val edits = mutableMapOf<Field, String>()
    private val mutex = Mutex()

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
                take(disk, first = false)
        }
    }

    private suspend fun take(disk: RecordFile, first: Boolean) {
        if (!disk.isWritable()) {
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
                first -> setField(f) { takeFirst(incoming, it) }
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
                    !disk.isDraft() &&
                        ((v.prediction?.isLocked() == true) || (v.prediction?.hasResult == true) || v.judgment != null)
                val to = if (facing) DeskPage.Facing else DeskPage.Writing
                v.copy(page = to)
            }
        }
    }

    private suspend fun took(record: RecordFile) {
        show(record)
        onWritten()
    }
}
