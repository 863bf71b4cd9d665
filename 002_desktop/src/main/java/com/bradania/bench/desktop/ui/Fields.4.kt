package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type as eventType
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.WeekFields

/**
 * A month grid for picking a day. [start] is the day the sheet opens on;
 * [today] is marked in the grid. The arrows move the focused day by a day
 * or a week, Page Up and Page Down turn the month, and Enter hands the
 * focused day to [onDay], as does a click on a day cell.
 */
@Composable
private fun MonthSheet(start: LocalDate, today: LocalDate, onDay: (LocalDate) -> Unit) {
    val t = words
    val c = look
    // Keyed on nothing, so a later change to start does not move the focused day.
    var at by remember { mutableStateOf(start) }
    // Derived from at on every recomposition, so stepping past the month's edge with the arrows
    // turns the page too.
    val month = YearMonth.from(at)
    val first = WeekFields.of(t.locale).firstDayOfWeek

    // Takes focus once laid out, so the keys work without a click first.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.takeWhenLaidOut() }

    Column(
        modifier = Modifier
            .background(c.surface, ControlShape)
            .border(1.dp, c.choice, ControlShape)
            .padding(12.dp)
            .onPreviewKeyEvent { event ->
                val stepped = when (event.key) {
                    // Arrows step by day or week, Page Up/Down by month.
                    Key.DirectionLeft -> at.minusDays(1)
                    Key.DirectionRight -> at.plusDays(1)
                    Key.DirectionUp -> at.minusWeeks(1)
                    Key.DirectionDown -> at.plusWeeks(1)
                    // A shorter month clamps the day, so March 31 steps back to the last day of
                    // February.
                    Key.PageUp -> at.minusMonths(1)
                    Key.PageDown -> at.plusMonths(1)
                    Key.Enter, Key.NumPadEnter -> {
                        if (event.eventType == KeyEventType.KeyDown) onDay(at)
                        return@onPreviewKeyEvent true
                    }
                    else -> return@onPreviewKeyEvent false
                }
                // Consumed on the release too, so it does not reach what
                // sits behind the sheet.
                if (event.eventType == KeyEventType.KeyDown) at = stepped
                true
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(modifier = Modifier.width(DAY_CELL * 7), verticalAlignment = Alignment.CenterVertically) {
            SignButton(BenchIcons.before, t.monthBefore) { at = at.minusMonths(1) }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Say(
                    DateTimeFormatter.ofLocalizedPattern("yMMMM").withLocale(t.locale).format(at),
                    style = type.bodyStrong,
                )
            }
            SignButton(BenchIcons.after, t.monthAfter) { at = at.plusMonths(1) }
        }

        Column(
            modifier = Modifier.focusRequester(focus).focusable().semantics {
                // Focus sits on the grid rather than the cells, so this description names the
                // focused day.
                contentDescription = t.day(at, today)
            },
        ) {
            Row {
                repeat(7) { i ->
                    Box(Modifier.width(DAY_CELL), contentAlignment = Alignment.Center) {
                        // DayOfWeek.plus wraps past Sunday, so a week starting on any day yields
                        // seven distinct names.
                        val name = first.plus(i.toLong())
                            .getDisplayName(TextStyle.NARROW_STANDALONE, t.locale)
                        Say(name, style = type.tiny, color = c.ink2)
                    }
                }
            }
            // Six rows always, so the grid keeps its height from month to
            // month. It starts on the first weekday on or before the 1st.
            val lead = (month.atDay(1).dayOfWeek.value - first.value + 7) % 7
            // Worked example: with Monday first (1) and the 1st on a Thursday (4), lead = (4 - 1 +
            // 7) % 7 = 3. The + 7 keeps the sum non-negative when the 1st falls before the first
            // weekday's number, as Kotlin's % keeps the sign of the left side.
            var cursor = month.atDay(1).minusDays(lead.toLong())
            // 6 × 7 = 42 cells cover the worst case of a 6-day lead plus 31 days.
            repeat(6) {
                Row {
                    repeat(7) {
                        // Copied into a val because the onChoose lambda below would otherwise
                        // capture the var cursor itself and see its value after the loop ends.
                        val day = cursor
                        DayCell(
                            day = day,
                            isIn = YearMonth.from(day) == month,
                            isAt = day == at,
                            isToday = day == today,
                            name = t.day(day, today),
                            onChoose = { onDay(day) },
                        )
                        cursor = cursor.plusDays(1)
                    }
                }
            }
        }
    }
}
