package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts
import java.time.LocalDate

/** The writing page: the sheet beside its grounds when there is room, stacked otherwise. */
@Composable
fun WritingPage(app: BenchApp, desk: RecordDesk, today: LocalDate, study: Study) {
    val v = DeskView.of(desk)

    // Focus handles for the prediction and due fields, handed to the sheet.
    val prediction = remember { FocusRequester() }
    // Both layouts receive these same remembered requesters, so crossing the width threshold keeps
    // the focus handles.
    val due = remember { FocusRequester() }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // At 760dp or wider the sheet and grounds sit side by side and split the width 3:2. At
        // 1200dp, after the 24dp gap, the grounds' share would be 470.4dp, so the 420dp cap
        // applies.
        if (maxWidth >= 760.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Sheet(app, desk, v, today, prediction, due, Modifier.weight(3f))
                Grounds(app, study, desk, v, Modifier.weight(2f).widthIn(max = 420.dp))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                Sheet(app, desk, v, today, prediction, due, Modifier.fillMaxWidth())
                Grounds(app, study, desk, v, Modifier.fillMaxWidth())
            }
        }
    }
}

// The sheet's buttons: lock (or lock again) unless it is locked and unchanged,
// and back to the result when locked or once a result exists.
@Composable
private fun Buttons(isLocked: Boolean, isEdited: Boolean, t: Texts, app: BenchApp, desk: RecordDesk, v: DeskView) {
    // Editing a locked sheet brings the button back as lock again.
    if (!isLocked || isEdited) {
        MainButton(if (isLocked) t.lockAgain else t.lock) {
            app.act { desk.lock() }
        }
    }
    // A missing prediction counts as having no result.
    if (isLocked || (v.record != null && v.prediction?.hasResult == true)) {
        QuietButton(t.backToResult, minHeight = 44.dp) {
            app.act { desk.backToResult() }
        }
    }
}
