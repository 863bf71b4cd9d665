package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.FolderReader
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Spot
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.records.RecordFile
import java.time.LocalDate

// The earlier line when the record already follows one: its title as a link,
// and, on a writable desk, a button that drops the link.
@Composable
private fun earlierLineFollowed(
    t: Texts,
    earlier: RecordFile,
    app: BenchApp,
    study: Study,
    desk: RecordDesk,
) {
    Say(t.earlierLine, style = type.small, color = look.ink2)
    Link(
        FolderReader.titleOf(earlier),
        maxLines = 1,
        onClick = remember(app, study, earlier) { { app.act { study.open(earlier) } } },
    )
    // A read-only desk still shows the link, but cannot drop it.
    if (!desk.isReadOnly) {
        SignButton(
            BenchIcons.Close,
            t.followNone,
            size = 24.dp,
            tint = look.ink2,
            onClick = remember(desk) { { desk.follow(null) } },
        )
    }
}

// The earlier line when nothing is followed yet: a link that opens the picker.
@Composable
private fun earlierLinePick(t: Texts, modifier: Modifier, isOpen: MutableState<Boolean>) {
    Link(t.followPick, modifier, onClick = remember { { isOpen.value = true } })
}

// Offers at most six possible predictions, then a way to decline them all.
@Composable
private fun whichIsPredictionChoices(
    possible: List<String>,
    app: BenchApp,
    desk: RecordDesk,
    isAsked: MutableState<Boolean>,
) {
    for (heading in possible.take(6)) {
        // Keyed on the heading so each button keeps its own handler; picking one seeds the new
        // record's prediction with that heading.
        AskButton(heading, remember(app, desk, heading) { { app.act { desk.seedNewRecordPrediction(heading) } } })
    }
    // Declining only hides the question; nothing is seeded.
    AskButton(words.noneOfThem, remember(isAsked) { { isAsked.value = false } })
}

@Composable
private fun ColumnScope.sheetQuestionField(app: BenchApp, desk: RecordDesk, v: DeskView, t: Texts) {
    GroundedField(app, desk, v, Field.Question, hint = t.questionHint, lines = 3, enabled = true)
}

@Composable
private fun ColumnScope.sheetPredictionField(
    app: BenchApp,
    desk: RecordDesk,
    v: DeskView,
    prediction: FocusRequester,
    isLocked: Boolean,
) {
    GroundedField(
        app,
        desk,
        v,
        Field.Prediction,
        style = type.predictionField,
        lines = 2,
        focusRequester = prediction,
        emphasized = true,
        enabled = !isLocked,
    )
    // Only a refusal aimed at the prediction is shown under it.
    v.refusal
        ?.takeIf { it.spot == Spot.Prediction }
        ?.let { Refused(it.reason) }
}

@Composable
private fun ColumnScope.sheetCriteriaField(app: BenchApp, desk: RecordDesk, v: DeskView) {
    GroundedField(app, desk, v, Field.Criteria, style = type.reading, lines = 2)
}

// A picked due date is typed into the field as text; no date clears it.
private fun dueTyped(desk: RecordDesk, it: LocalDate?) {
    // LocalDate.toString writes the date in ISO form, year-month-day, so the field holds the same
    // text a person would type.
    desk.typed(Field.Due, it?.toString() ?: "")
}
