package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.Signals
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.SectionKey
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordDesk(
    private val scope: CoroutineScope,
    private val isReadOnly: Boolean,
    private val signals: Signals,
) {

    private val state = MutableStateFlow(DeskView())
    private val edits = mutableMapOf<Field, String>()
    private var judgmentWaits = false
    private val mutex = Mutex()
    /** A pending judgment save, if any. */
    private var judging: Job? = null
    /** The current page's judgment words, held while the judgment is away. */
    private val setAside = mutableMapOf<Field, String>()

    /** Give a field's page the heading [heading], then reload the record. */
    suspend fun name(field: Field, heading: String) {
        if (press(Spot.Page) {
                applyHeading(field, heading, this, it)
            }
        ) mutex.withLock {
            state.value.record?.let { take(it, edits.isEmpty()) }
        }
    }

    /** Decide the record, or keep deciding while it is open. */
    fun judge(judgment: Judgment) {
        val v = state.value
        // Picking the judgment already shown does nothing, unless the last refusal was for the
        // judgment; then the same pick retries.
        if (isReadOnly || v.judgment == judgment && v.refusal?.spot != Spot.Judgment) return
        if (v.record?.isDraft == true) return refuse(Spot.Judgment, RecordException.Reason.Draft)
        // Any judgment other than Undecided needs prediction text first.
        if (judgment != Judgment.Undecided && v.text(Field.Prediction).isBlank()) return refuse(Spot.Judgment, RecordException.Reason.JudgmentNeedsPrediction)
        // Setting judgmentWaits makes the scheduled write go ahead; clearing the refusal drops any
        // earlier judgment refusal.
        state.update { it.copy(judgment = judgment, refusal = null) }; judgmentWaits = true
        // The words count as "back" when the pick equals the record's saved judgment.
        wordsOf(Field.Judgment, judgment == v.record?.judgment, SectionKey.Judgment)
        scheduleJudgment()
    }

    /** Record where the prediction ends up, or keep choosing while it waits. */
    fun choose(next: NextStep) {
        // A next step can only be chosen once some judgment is picked.
        if (isReadOnly || state.value.judgment == null || state.value.next == next) return
        state.update { it.copy(next = next) }; judgmentWaits = true
        wordsOf(Field.Next, next == state.value.record?.next, SectionKey.Next)
        scheduleJudgment()
    }

    /**
     * Moving away from the saved choice sets aside and clears words that
     * match the newest judgment entry's section; moving back restores them
     * if the field is still blank.
     */
    private fun wordsOf(field: Field, isBack: Boolean, section: SectionKey) {
        val text = state.value.text(field)
        val kept = setAside[field]
        when {
            isBack && kept != null && text.isBlank() -> replace(field, kept)
            !isBack && text.isNotBlank()
                && state.value.judgments.firstOrNull()?.sections?.find { it.key == section }?.text
                    ?.let { RecordText.same(Marks.hide(it).text, text) } == true -> {
                setAside[field] = text
                replace(field, "")
            }
        }
        // Going back always drops the set-aside words, even when the field was not blank and
        // nothing was restored.
        if (isBack) setAside.remove(field)
    }

    /** Wait a moment for the next judgment control, then save the decision. */
    private fun scheduleJudgment() {
        // Cancelling the pending save folds quick successive picks into one write.
        judging?.cancel()
        judging = scope.launch {
            delay(
                JUDGMENT_PAUSE.takeIf {
                    state.value.next != null && state.value.text(Field.Judgment).isNotBlank()
                } ?: LONGER_PAUSE
            )
            // Clearing judging first stops a later schedule from cancelling this write once it is
            // underway.
            judging = null; writeJudgment()
        }
    }

    /** Write the latest judgment choices as one page change. */
    private suspend fun writeJudgment() {
        if (!judgmentWaits) return
        val (judgment, next) = state.value.let { it.judgment to it.next }
        if (judgment == null) return
        // applyJudgment sets this when a judgment was actually made, so the signal fires only
        // then.
        val judged = Ref.BooleanRef()
        val done = press(Spot.Judgment) { record ->
            applyJudgment(judgment, next, judged, this, record)
        }
        if (done && judged.element) signals.judged(judgment, next, state.value.record?.predictionLocked != null)
        // A pick made while this write was away is still protected by the
        // pending save.
        if (done && state.value.judgment == judgment && state.value.next == next)
            { judgmentWaits = false; setAside.clear() }
        // A failed save rolls the picks back to the record's saved ones, unless the record cannot
        // be saved right now; then they stay pending.
        if (!done && !state.value.cannotSave)
            { judgmentWaits = false; state.update { it.copy(judgment = it.record?.judgment, next = it.record?.next) } }
    }
}
