package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// One day of the month grid, drawn as a fixed-size square.
@Composable
private fun DayCell(
    day: LocalDate,
    isIn: Boolean,
    isAt: Boolean,
    isToday: Boolean,
    name: String,
    onChoose: () -> Unit,
) {
    // The same source feeds the hover state and the click handler, so the cell can highlight on
    // hover. It is remembered so hover tracking survives recomposition.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val c = look
    Box(
        Modifier
            .size(DAY_CELL)
            .clip(controlShape)
            .background(
                when {
                    // The chosen fill is checked first, so hovering the chosen day keeps its
                    // chosen colour.
                    isAt -> c.chosen
                    hovered -> c.hover
                    else -> Color.Transparent
                },
            )
            .border(1.dp, if (isToday && !isAt) c.choice else Color.Transparent, controlShape)
            .clickable(source, null, role = Role.Button, onClick = onChoose)
            .semantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) {
        Say(
            day.dayOfMonth.toString(),
            style = type.small,
            color = when {
                // When isIn is false, the number is drawn in ink2 at 70% alpha.
                isAt -> c.onChosen
                isIn -> c.ink
                else -> c.ink2.copy(alpha = 0.7f)
            },
        )
    }
}

// Calls onLeave when the field loses a focus it held, then remembers the new focus.
private fun trackFocus(onLeave: () -> Unit, wasFocused: MutableState<Boolean>, it: FocusState) {
    // This fires only when focus goes from held to lost. A field that starts unfocused, or gets
    // repeated unfocused events, never calls onLeave.
    if (wasFocused.value && !it.isFocused) onLeave()
    wasFocused.value = it.isFocused
}

// Gives the text box its spoken name.
private fun describe(name: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = name
}

// Writes the chosen day into the date field, counts the push, clears the
// error mark and hands the day on.
private fun chooseDay(
    onDay: (LocalDate?) -> Unit,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>,
    d: LocalDate?,
) {
    // A null day empties the field. Otherwise the day is written in ISO year-month-day form.
    typed.value = d?.toString().orEmpty()
    // This grows on every call, even when the same day is picked again.
    pushed.value = pushed.value + 1
    isWrong.value = false
    onDay(d)
}
