package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordDesk(
    private val files: StudyFiles,
    private val scope: CoroutineScope,
    private val isReadOnly: Boolean = false,
) {
    private val state = MutableStateFlow(DeskView())
    val view: StateFlow<DeskView> = state

    /** Unsaved writing, by field. */
    private val edits = mutableMapOf<Field, String>()

    /** A judgment is due; it is written once the page has settled and saved. */
    private var judgmentWaits = false

    private val mutex = Mutex()

    fun show(page: DeskPage) = state.update { view ->
        view.copy(
            page = page,
            // Notices from the result and judgment spots don't outlive a page change.
            refusal = view.refusal?.takeIf { it.spot != Spot.Result && it.spot != Spot.Judgment },
            // Any page but Facing asks for a fresh look at the refused spot, or the prediction.
            pair = if (page == DeskPage.Facing) null else (view.refusal?.spot ?: Spot.Prediction) to nextLook(),
        )
    }

    private var looks = 0
    /**
     * Each call yields a new number, so a fresh pair never equals the previous one and the
     * StateFlow still emits it when the spot repeats.
     */
    private fun nextLook() = ++looks

    /** Without an open record the link is only remembered; otherwise it is written first. */
    fun follow(earlier: RecordFile?) {
        if (state.value.record == null) {
            state.update { it.copy(earlier = earlier) }
            return
        }
        scope.launch {
            // The view takes the new link only when the press reports success.
            if (press(Spot.Page) { setFollows(it, earlier) }) {
                state.update { it.copy(earlier = earlier) }
            }
        }
    }

    suspend fun unlink(figure: String): Boolean = press(Spot.Result) { this.unlink(it, figure) }

    /** Renames the record's file after its title while the title isn't being edited. */
    private suspend fun renameAfterTitle() {
        val record = state.value.record ?: return
        if (isReadOnly || Field.Title in edits) return
        if (state.value.trouble != null) return
        // A null name means there is nothing to rename.
        val title = files.work { nameAfterTitle(record) } ?: return
        mutex.withLock {
            try {
                val named = files.work { rename(record, title) }
                state.update { it.copy(file = named.file) }
                took(named)
            } catch (_: RecordException) {
                // Keeps its old name.
            } catch (e: Exception) {
                // Only disk errors are swallowed here; any other exception propagates.
                if (!e.isOfTheDisk()) throw e
            }
        }
    }

    // ---- The page, on its own ----

    private var saving: Job? = null

    private var judging: Job? = null

    private fun schedule(after: Duration = SAVE_PAUSE) {
        // Cancelling the pending job restarts the pause, so a burst of edits ends in a single
        // save.
        saving?.cancel()
        saving = scope.launch { delay(after); settle() }
    }

    private suspend fun settle() {
        // Holding the mutex keeps a save from interleaving with a rename, which takes the same
        // lock.
        mutex.withLock { save() }
        keepUnsaved()
        renameNow()
        // A waiting judgment is written only when nothing else is judging and saving works.
        if (judgmentWaits && judging == null && !view.value.cannotSave) writeJudgment()
        // While saving fails, the page keeps retrying on RETRY_PAUSE until it succeeds.
        if (view.value.cannotSave) schedule(RETRY_PAUSE)
    }
}
