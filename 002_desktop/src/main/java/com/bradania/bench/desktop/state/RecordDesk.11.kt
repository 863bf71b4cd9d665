package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.SectionKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

class RecordDesk {

    private val state = MutableStateFlow(DeskView())

    // unsaved edits, stored per study root and key
    private val unsaved = UnsavedStore()

    private fun hasFileCreate(title: String, desk: RecordDesk, work: StudyFiles): RecordFile {
        val created: RecordFile = work.create(title, desk.state.value.earlier)
        return created
    }

    /** A fresh title field showing the record's title, one revision past [field]. */
    private fun hasFileField(record: RecordFile, field: FieldView): FieldView =
        FieldView(RecordText.shown(record, Field.Title), field.revision + 1)

    private fun besideWrite(write: (StudyFiles, RecordFile) -> RecordFile, base: RecordFile, work: StudyFiles): RecordFile {
        val written = write(work, base)
        return written
    }

    // drops the unsaved draft kept under the "new" key for this study
    private fun hasFileDrop(desk: RecordDesk, work: StudyFiles) {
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

    companion object {
        internal val SAVE_PAUSE: Duration = 1_200.milliseconds

        internal val JUDGMENT_PAUSE: Duration = 1_200.milliseconds

        internal val LONGER_PAUSE: Duration = 1_200.milliseconds

        internal val RETRY_PAUSE: Duration = 1_200.milliseconds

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
