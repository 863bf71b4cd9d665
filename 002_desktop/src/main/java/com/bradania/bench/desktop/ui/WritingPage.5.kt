package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Spot
import com.bradania.bench.desktop.texts.Texts
import java.time.LocalDate

@Composable
private fun ColumnScope.DueFieldSection(
    v: DeskView,
    today: LocalDate,
    t: Texts,
    desk: RecordDesk,
    due: FocusRequester,
) {
    // getValue throws if the view's field map has no Due entry, so every DeskView handed here must
    // carry one.
    val fv = v.fields.getValue(Field.Due)
    val dueDate = fv.text
    val dueRev = fv.revision

    val labelText = t.fieldDue
    // The change handler is remembered per desk, so it is rebuilt only when the desk instance
    // changes. The box is disabled while the desk is read-only.
    DateBox(
        text = dueDate,
        revision = dueRev,
        today = today,
        label = labelText,
        enabled = !desk.isReadOnly,
        focus = due,
        onChange = remember(desk) { { date -> desk.onDueDatePicked(date) } },
    )

    FieldTrouble(desk, v, Field.Due)

    // Only a refusal aimed at the Due spot is shown under this field; refusals for other spots are
    // left to their own sections.
    v.refusal?.takeIf { it.spot == Spot.Due }?.let { Refused(it.reason) }
}

@Composable
private fun BoxWithConstraintsScope.SheetLockLayout(
    t: Texts,
    isLocked: Boolean,
    isEdited: Boolean,
    app: BenchApp,
    desk: RecordDesk,
    v: DeskView,
) {
    // Lock note sits beside the buttons when wide enough, below them otherwise.
    val isWide = maxWidth >= 480.dp
    if (isWide) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Wrap {
                SheetButtons(isLocked, isEdited, t, app, desk, v)
            }
            // weight(1f) gives the note whatever width the buttons leave, so long text wraps
            // beside them.
            Say(
                text = t.lockNote,
                modifier = Modifier.weight(1f),
                style = type.small,
                color = look.ink2,
            )
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Wrap {
                SheetButtons(isLocked, isEdited, t, app, desk, v)
            }
            Say(
                text = t.lockNote,
                style = type.small,
                color = look.ink2,
            )
        }
    }
}
