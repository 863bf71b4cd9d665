package com.bradania.bench.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskPage
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import java.time.LocalDate

// Shows the earlier entry this one follows, or, when it follows none, a menu of
// writable entries in the folder that it could follow.
@Composable
fun EarlierLine(app: BenchApp, study: Study, folder: StudyView, desk: RecordDesk, v: DeskView,
                modifier: Modifier = Modifier) {
    val t = words
    val earlier = v.earlier
    val isOpen = remember { mutableStateOf(false) }
    val record = v.record
    val own = record?.id
    val today = app.platform.now().toLocalDate()
    // This entry and every entry that follows it, directly or through others.
    val after = buildSet {
        if (own != null) add(own)
        var grew = true
        while (grew) {
            // addAll returns true only when a new id joins, so the loop stops once no further
            // follower is found; it ends because the set only grows within the folder.
            grew = addAll(folder.records
                .filter { it.record.follows in this }
                .mapNotNull { it.id })
        }
    }
    // Entries already after this one are left out so that following one of them cannot make a
    // loop.
    val writable = folder.records.filter { it.record.isWritable && it.id != null && it.id !in after }
    // Newest first.
    val lines = writable
        .sortedByDescending { it.created?.toInstant() }
        .map { MenuLine(it.title, phaseWords(it, today)) { desk.follow(it.record) } }
    val canChange = !desk.isReadOnly && lines.isNotEmpty()

    when {
        earlier != null -> Wrap(modifier, 6) { earlierLineContent(t, earlier, app, study, desk) }
        // The menu shows only for an unsaved entry or on the Writing page.
        canChange && (v.record == null || v.page == DeskPage.Writing) ->
            Menu(earlierLineOpen(isOpen), { setEarlierLineOpen(isOpen, false) }, lines) {
                earlierLineMenu(t, modifier, isOpen)
            }
    }
}

// Asks which of the record's lines is the prediction. Skipped once dismissed, when no
// line could be one, on a read-only desk, or when the prediction is already filled in.
@Composable
private fun WhichIsPrediction(app: BenchApp, desk: RecordDesk, v: DeskView) {
    val record = v.record ?: return
    // Keyed on desk, so a dismissal lasts only for this desk and a new desk asks again.
    val isAsked = remember(desk) { mutableStateOf(true) }
    val possible = RecordDesk.possiblePredictions(record)
    if (!isPredictionAsked(isAsked) || possible.isEmpty() || desk.isReadOnly ||
        v.text(Field.Prediction).isNotBlank()) return
    val t = words
    Ask(t.whichIsPrediction, null) { whichIsPredictionContent(possible, app, desk, isAsked) }
}

@Composable
private fun Sheet(app: BenchApp, desk: RecordDesk, v: DeskView, today: LocalDate,
                   prediction: FocusRequester, due: FocusRequester, modifier: Modifier) {
    Card(modifier, radius = 24.dp) { sheetContent(v, today, desk, app, prediction, due, this) }
}
