package com.bradania.bench.desktop.state

import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.PredictionState
import com.bradania.bench.records.RecordFile
import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * Where a record stands.  [waits] marks the phases that are still waiting on the researcher.
 */
enum class Phase(val waits: Boolean) {
    Due(true), ToJudge(true), Draft(true), Predicting(true),
    Running(false), Judged(false), Newer(false), Unreadable(false);

    companion object {
        fun of(record: RecordFile, prediction: PredictionState, today: LocalDate): Phase {
            // A due date counts only once today has reached it; a date still ahead leaves due
            // null, so it cannot make a record Due.
            val due = record.due?.takeIf { !today.isBefore(it) }
            // Newer and Unreadable formats decide the phase before drafts, judgments or due dates
            // are looked at.
            when (record.format) {
                RecordFile.Format.Newer -> return Newer
                RecordFile.Format.Unreadable -> return Unreadable
                else -> Unit
            }
            return when {
                record.isDraft -> Draft
                // Without a judgment, a reached due date outranks a prediction result, and a
                // result outranks a lock.
                record.judgment == null -> when {
                    due != null -> Due
                    prediction.hasResult -> ToJudge
                    prediction.isLocked -> Running
                    else -> Predicting
                }
                // An undecided record that does not stop is due again if it was judged before its due date.
                record.judgment == Judgment.Undecided
                        && record.next != NextStep.Stop
                        && due != null && judgedBefore(record.judged, due) -> Due
                else -> Judged
            }
        }

        /** Whether a record was judged on a day before [due]. */
        private fun judgedBefore(judged: OffsetDateTime?, due: LocalDate): Boolean =
            judged != null && judged.toLocalDate().isBefore(due)
    }
}
