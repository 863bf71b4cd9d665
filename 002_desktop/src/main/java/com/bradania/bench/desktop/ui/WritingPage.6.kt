package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.PredictionFact
import com.bradania.bench.desktop.state.RecordDesk
import java.time.LocalDate

// Content of the writing sheet's card: the labelled fields, the lock line,
// the constrained box and the go-to-result link.
@Composable
private fun ColumnScope.SheetCard(
    v: DeskView,
    today: LocalDate,
    desk: RecordDesk,
    app: BenchApp,
    predictionFocus: FocusRequester,
    due: FocusRequester,
) {
    val t = words
    // With no prediction, the sheet is treated as unlocked. This one flag drives the lock line,
    // the prediction field and the link below.
    val isLocked = v.prediction?.isLocked ?: false

    // A locked prediction shows its lock line above the fields.
    if (isLocked) {
        LockLine(v = v, today = today)
    }

    Labeled(t.fieldQuestion) {
        sheetQuestionField(app = app, desk = desk, v = v, t = t)
    }

    Labeled(t.fieldPrediction, hint = t.predictionHint) {
        sheetPredictionField(app = app, desk = desk, v = v, predictionFocus = predictionFocus, isLocked = isLocked)
    }

    Labeled(t.fieldCriteria, hint = t.criteriaHint) {
        sheetCriteriaField(app = app, desk = desk, v = v)
    }

    Labeled(t.fieldDue, hint = t.dueHint) {
        sheetDueField(v = v, today = today, t = t, desk = desk, due = due)
    }

    // A read-only desk shows no rule and no actions.
    if (desk.isReadOnly) return

    // Reached only on an editable desk. The fields above show in both cases.
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Rule()

        // Edited unless the prediction's facts include Unchanged.
        val isEdited = !PredictionFact.of(v).contains(PredictionFact.Unchanged)
        BoxWithConstraints {
            sheetConstraintsContent(
                t = t,
                isLocked = isLocked,
                isEdited = isEdited,
                app = app,
                desk = desk,
                v = v,
            )
        }

        val prediction = v.prediction
        // The result link is offered only for an unlocked, saved record without a result.
        if (!isLocked && v.record?.isDraft == false && prediction?.hasResult != true) {
            Link(
                text = t.goToResult,
                onClick = remember(app, desk) { { app.act(openGoToResult(desk)) } },
            )
        }
    }
}
