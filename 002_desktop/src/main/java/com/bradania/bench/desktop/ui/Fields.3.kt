/*
 * Lets the user enter a date by typing it or by choosing it from a calendar, and passes each
 * accepted date to the caller through onDay. The typed text drives everything else: dayOf reads it
 * against today on every recomposition, and the result feeds both the readout and the day the
 * calendar opens on. Only Enter and a calendar pick pass a date to the caller; typing alone passes
 * nothing. The caller changes revision to reset the field to a new text and clear the warning.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import java.text.Normalizer
import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * A text field for a date, with a calendar toggle and a readout of the date the text was read as.
 * Shows a warning below the row when the typed text can't be read as a date.
 */
@Composable
fun DateBox(
    text: String,
    revision: Int,
    today: LocalDate,
    name: String,
    isEnabled: Boolean = true,
    focus: FocusRequester? = null,
    onDay: (LocalDate) -> Unit,
) {
    val t = words
    // The typed text, the push counter and the warning start over whenever `revision` changes.
    var typed by remember(revision) { mutableStateOf(text) }
    var pushed by remember(revision) { mutableStateOf(0) }
    // Not keyed by revision, so an open calendar stays open when the caller resets the field.
    var picking by remember { mutableStateOf(false) }
    // Only Enter and a calendar pick set this flag, so editing the text leaves a shown warning in
    // place until the next Enter or pick.
    var wrong by remember(revision) { mutableStateOf(false) }
    // This is null when the text can't be read as a date; then the readout is hidden and the
    // calendar opens on today.
    val day = dayOf(typed, today)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            TextBox(
                value = typed,
                onValueChange = { typed = it },
                modifier = Modifier.width(140.dp),
                monospace = true,
                placeholder = "2026.4.12",
                enabled = isEnabled,
                onEnter = {
                    val entered = dayOf(typed, today)
                    if (entered != null) {
                        // Unreadable text passes nothing to the caller, so the caller's previous
                        // date stands; only the warning flag changes.
                        pushed += 1
                        onDay(entered)
                    }
                    wrong = entered == null
                },
                focus = focus,
            )
            Row(
                modifier = Modifier.clickable(enabled = isEnabled, onClickLabel = name) { picking = !picking },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                LucideText(
                    CalendarDays,
                    if (isEnabled) ac else bc,
                    12.dp,
                    Modifier.pointerHoverIcon(PointerIcon.Hand),
                )
                // What the text was read as, so a misread is visible.
                day?.let {
                    BodyText(
                        "${t.pickedDate} ${it.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))}",
                        mute)
                }
            }
            // Keying the calendar by revision drops its remembered state whenever the caller
            // resets the field.
            if (picking) key(revision) {
                // A pick closes the calendar, clears the warning and writes the date back into the
                // box as its ISO text, so the box shows the picked date.
                DateCal(
                    snapshot = day ?: today,
                    today = today,
                    onPick = { picked -> pushed += 1; picking = false
                        onDay(picked)
                        typed = "$picked"
                        wrong = false })
            }
        }
        // The warning sits below the whole row.
        if (wrong) Ask(null, t.dueInvalid, Modifier.width(360.dp), true)
    }
}
