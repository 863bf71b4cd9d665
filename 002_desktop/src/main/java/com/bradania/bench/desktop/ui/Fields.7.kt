package com.bradania.bench.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

// This file shows part of the top-level declarations of Fields.kt. It holds private helpers behind the date box:
// handling typed text, submitting a day, the quick-step actions, and the composable that wires the month sheet.
// Members used here that are declared elsewhere in the file:
// fun dayOf(typed: String, today: LocalDate): LocalDate?
// fun MonthSheet(start: LocalDate, today: LocalDate, onDay: (LocalDate) -> Unit)
// fun chooseDate(onDay: (LocalDate?) -> Unit, typed: MutableState<String>, pushed: MutableState<Int>, isWrong: MutableState<Boolean>, d: LocalDate)

// Typed text replaces the field; a blank field clears the day, a readable one reports it right away.
private fun onDateTyped(
    onDay: (LocalDate?) -> Unit,
    today: LocalDate,
    typed: MutableState<String>,
    isWrong: MutableState<Boolean>,
    new: String
) {
    typed.value = new
    // Any edit clears a wrong mark left by an earlier submit.
    isWrong.value = false
    if (new.isBlank()) {
        onDay(null)
    } else {
        // Unreadable text leaves the reported day as it was, and the field is only marked wrong on
        // submit, so half-typed input is not flagged.
        val date = dayOf(new, today)
        if (date != null) {
            onDay(date)
        }
    }
}

// Submitting non-blank text either takes the parsed day or marks the field as wrong.
private fun onDateSubmit(
    day: LocalDate?,
    typed: MutableState<String>,
    onDay: (LocalDate?) -> Unit,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>
) {
    // Blank text needs no handling here, because typing it already reported null.
    if (typed.value.isNotBlank()) {
        if (day != null) {
            chooseDate(onDay, typed, pushed, isWrong, day)
        } else {
            isWrong.value = true
        }
    }
}

// The month sheet opens at the chosen day (or today); picking a day closes it.
@Composable
private fun DateBoxSheet(
    day: LocalDate?,
    today: LocalDate,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>,
    onDay: (LocalDate?) -> Unit,
    isOpen: MutableState<Boolean>
) {
    // Keyed on the state holders and onDay, so MonthSheet keeps the same callback across
    // recompositions until one of them changes.
    val onPick: (LocalDate) -> Unit = remember(typed, pushed, isWrong, onDay) {
        { it: LocalDate ->
            chooseDate(onDay, typed, pushed, isWrong, it)
            isOpen.value = false
        }
    }
    MonthSheet(day ?: today, today, onPick)
}

private fun pickInOneWeek(
    today: LocalDate,
    onDay: (LocalDate?) -> Unit,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>
) {
    chooseDate(onDay, typed, pushed, isWrong, today.plusWeeks(1))
}

private fun pickInTwoWeeks(
    today: LocalDate,
    onDay: (LocalDate?) -> Unit,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>
) {
    chooseDate(onDay, typed, pushed, isWrong, today.plusWeeks(2))
}

private fun pickInOneMonth(
    today: LocalDate,
    onDay: (LocalDate?) -> Unit,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>
) {
    // plusMonths clamps to the month's last day, so Jan 31 gives Feb 28, or Feb 29 in a leap year.
    chooseDate(onDay, typed, pushed, isWrong, today.plusMonths(1))
}
