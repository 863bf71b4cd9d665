package com.bradania.bench.desktop.state

import com.bradania.bench.records.PredictionState
import com.bradania.bench.records.RecordFile

/**
 * Observed facts about a prediction.
 */
enum class PredictionFact {
    /** The bet was not locked. */
    NotLocked,

    /** The bet was not locked when it was judged. */
    NotLockedWhenJudged,

    /** No other fact applies. */
    Unchanged,

    /** The text changed after the lock, with no before- or after-result claim. */
    EditedAfterLock,

    /** The text changed before the recorded result. */
    EditedBeforeResult,

    /** The text changed after the recorded result. */
    EditedAfterResult,

    /** The exact edit time is unknown, so neither a before- nor after-result claim is possible. */
    EditedSomeTime,

    /** The lock only happened after the result. */
    LockedAfterResult,

    /** An edit with no original body to compare against. */
    OriginalMissing,
    ;

    companion object {
        /** Total, pure classification over the domain's partial lock/edit facts. */
        fun of(v: DeskView): List<PredictionFact> {
            // With no prediction at all this is the only fact, and no edit facts are checked.
            val p = v.prediction ?: return listOf(PredictionFact.NotLocked)
            val facts = buildList {
                if (!p.isLocked) add(
                    if (v.record?.judgment != null) PredictionFact.NotLockedWhenJudged
                    else PredictionFact.NotLocked,
                )
                if (p.isLockedOnlyAfterResult) add(PredictionFact.LockedAfterResult)
                // This and the check above split on isLocked, so NotLockedWhenJudged is added at
                // most once.
                if (p.isLocked && p.isJudgedWithoutLock) add(PredictionFact.NotLockedWhenJudged)
                if (p.isEditedBeforeResult == true) add(PredictionFact.EditedBeforeResult)
                if (p.isEditedAfterResult == true) add(PredictionFact.EditedAfterResult)
                // An unknown before-result edit, or an unknown after-result edit on a locked bet,
                // rules out any timing claim.
                if (p.isEditedBeforeResult == null ||
                    (p.isEditedAfterResult == null && p.isLocked)
                ) add(PredictionFact.EditedSomeTime)
                // This is only the fallback when no more specific edit fact was added above.
                if (p.isEditedAfterLock &&
                    none {
                        it == PredictionFact.EditedBeforeResult || it == PredictionFact.EditedAfterResult ||
                            it == PredictionFact.EditedSomeTime
                    }
                ) add(PredictionFact.EditedAfterLock)
            }
            val edited = facts.any {
                it == PredictionFact.EditedAfterLock || it == PredictionFact.EditedBeforeResult ||
                    it == PredictionFact.EditedAfterResult || it == PredictionFact.EditedSomeTime
            }
            // When lockBeforeResult is set and original is null, OriginalMissing is left out even
            // for an edit.
            val isBack = p.lockBeforeResult != null && v.original == null
            // An empty list becomes [Unchanged], so the result is never empty.
            return (facts + listOfNotNull(PredictionFact.OriginalMissing.takeIf { edited && v.original == null && !isBack }))
                .ifEmpty { listOf(PredictionFact.Unchanged) }
        }
    }
}
