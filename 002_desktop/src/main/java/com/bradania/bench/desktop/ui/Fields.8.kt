package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.texts.Texts
import java.time.LocalDate

// The flow items of the date field: the text box with its calendar button and
// month sheet popup, followed by either the quick pick buttons or a clear
// button. Helpers used here and declared elsewhere in this file:
//   private fun chooseDateBox(onDay: (LocalDate) -> Unit, typed: MutableState<String>, pushed: MutableState<Int>, isWrong: MutableState<Boolean>, d: LocalDate?)
//   dateBoxTypedChange, dateBoxDayFocus, dateBoxPickWeek, dateBoxPickTwoWeeks, dateBoxPickMonth
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.dateBoxFlowItem(
    isEnabled: Boolean,
    t: Texts,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>,
    onDay: (LocalDate) -> Unit,
    today: LocalDate,
    revision: Int,
    name: String,
    focus: FocusRequester,
    day: LocalDate,
    isOpen: MutableState<Boolean>,
) {
    Box {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The key is revision * 1000 + pushed, so it changes when either part changes, as long
            // as pushed stays in 0..999. For example, revision 2 and pushed 3 give 2003.
            TextBox(
                FieldView(typed.value, revision * 1000 + pushed.value), name,
                { text, isDone -> dateBoxTypedChange(onDay, today, typed, isWrong, text, isDone) },
                Modifier.width(148.dp), example = t.dueExample("${today.year}-12-12"),
                singleLine = true, enabled = isEnabled, focusRequester = focus,
                onFocusChanged = { dateBoxDayFocus(day, this, typed, onDay, pushed, isWrong) },
                containerPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            )

            // The calendar button is only shown while enabled, so a disabled field cannot open the
            // sheet from here.
            if (isEnabled) SignButton(
                BenchIcons.calendar, t.dueOpen, size = 40.dp, tint = getLook().ink2,
                modifier = Modifier.padding(start = 4.dp),
            ) { isOpen.value = true }
        }
        // The popup is focusable, so it takes keyboard focus, and a dismiss request only resets
        // isOpen.
        if (isOpen.value) Popup(
            popupPositionProvider = Below, onDismissRequest = { isOpen.value = false },
            properties = PopupProperties(focusable = true),
        ) {
            // Picking a day applies it through the same path as typing-free choices, then closes
            // the sheet.
            MonthSheet(day, today) { chosen ->
                chooseDateBox(onDay, typed, pushed, isWrong, chosen)
                isOpen.value = false
            }
        }
    }

    // Quick picks while the box is empty, a clear button once it holds text.
    if (isEnabled && typed.value.isBlank()) {
        // Each quick pick counts from today, not from the day already shown.
        QuietButton(t.dueWeek, size = 40.dp) { dateBoxPickWeek(today, onDay, typed, pushed, isWrong) }
        QuietButton(t.dueTwoWeeks, size = 40.dp) {
            dateBoxPickTwoWeeks(today, onDay, typed, pushed, isWrong)
        }
        QuietButton(t.dueMonth, size = 40.dp) { dateBoxPickMonth(today, onDay, typed, pushed, isWrong) }
    } else if (isEnabled) {
        // Passing null to chooseDateBox clears the chosen date and the typed text together.
        SignButton(
            BenchIcons.close, t.dueClear, size = 40.dp, tint = getLook().ink2,
        ) { chooseDateBox(onDay, typed, pushed, isWrong, null) }
    }
}

// Describes the month sheet by its current day.
private fun SemanticsPropertyReceiver.monthSheetDescription(t: Texts, today: LocalDate, at: MutableState<LocalDate>) {
    // Reads at on every semantics pass, so the description follows the day the sheet currently
    // shows.
    contentDescription = t.day(at.value, today)
}

private fun SemanticsPropertyReceiver.dayCellDescription(name: String) {
    contentDescription = name
}
