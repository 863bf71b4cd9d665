package com.bradania.bench.desktop.ui

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.FieldView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.Color
import com.bradania.bench.records.RecordException
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import java.text.Normalizer
import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import java.time.YearMonth
import java.time.temporal.WeekFields
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.bench.desktop.texts.Texts

// Optional year, then month and day, separated by -, /, . or the CJK date marks.
private val DAY = Regex("(?:([0-9]{4})\\s*[-/.\u5e74]\\s*)?([0-9]{1,2})\\s*[-/.\u6708]\\s*([0-9]{1,2})\\s*\u65e5?")

private val DAY_CELL = 34.dp

/**
 * A text field that keeps its own local [TextFieldValue], so the cursor survives every keystroke.
 * A new text from [view] is adopted only when [FieldView.revision] changes. Every edit is passed
 * upward via [onType].
 */
@Composable
fun TextBox(view: FieldView, name: String, onType: (String, Boolean) -> Unit, modifier: Modifier = Modifier, style: TextStyle = type.body, hint: String? = null, minLines: Int = 1, singleLine: Boolean = false, enabled: Boolean = true, bare: Boolean = false, phrased: Boolean = false, padding: PaddingValues? = PaddingValues(horizontal = 12.dp, vertical = 10.dp), focusRequester: FocusRequester? = null, onLeave: () -> Unit = {}, onEnter: (() -> Unit)? = null, onPaste: (() -> Boolean)? = null) {
  // When the revision changes, take the view's text and keep the cursor clamped to the new length.
  val valueState = remember { mutableStateOf(TextFieldValue(view.text, TextRange(view.text.length))) }
  var value by valueState
  // The revision, not the text, gates adoption, so upstream echoes of what the user just typed
  // never reset the cursor.
  var atRevision by remember { mutableStateOf(view.revision) }
  if (atRevision != view.revision) {
    atRevision = view.revision
    // Only a differing text replaces the value, so a revision bump with the same text keeps the
    // selection. A cursor at 8 in a new 5-character text lands at 5.
    if (value.text != view.text) value = TextFieldValue(view.text, TextRange(value.selection.end.coerceAtMost(view.text.length)))
  }
  val source = remember { MutableInteractionSource() }
  val isFocused by source.collectIsFocusedAsState()
  val isHovered by source.collectIsHoveredAsState()
  var wasFocused by remember { mutableStateOf(false) }
  val focusManager = LocalFocusManager.current
  val c = look
  // A bare field shows its frame only while focused or hovered.
  val shows = !bare || isFocused || isHovered
  PasteGuard(onPaste) {
    BasicTextField(
      value = value,
      onValueChange = {
        // A single-line box never keeps a line break: each run of them becomes one space.
        value = if (singleLine && it.text.any { c -> c == '\n' || c == '\r' }) it.copy(text = it.text.replace(Regex("[\\r\\n]+"), " ")) else it
        onType(value.text, value.composition != null)
      },
      modifier = modifier
        .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
        .onFocusChanged {
          if (!it.isFocused && wasFocused) onLeave()
          // Remembering the last state makes onEnter and onLeave fire once per transition, not on
          // every focus callback with an unchanged state.
          wasFocused = it.isFocused
        }
        .onPreviewKeyEvent {
          when {
            // Only KeyDown counts, so a shortcut is not handled again on key release.
            it.type != KeyEventType.KeyDown && it.key == Key.Escape -> false
            // Clearing focus here also triggers onLeave through onFocusChanged.
            it.key == Key.Escape -> { focusManager.clearFocus(); true }
            // Tab, Enter and paste: the result of onPaste decides consumption, false lets the field run its own paste.
            else -> textBoxKeyHandler(focusManager, singleLine, onEnter, onPaste, valueState, it)
          }
        }
        .semantics { contentDescription = name },
      enabled = enabled,
      textStyle = style.copy(color = c.ink),
      keyboardOptions = KeyboardOptions(capitalization = if (phrased) KeyboardCapitalization.Sentences else KeyboardCapitalization.None),
      singleLine = singleLine,
      minLines = minLines,
      visualTransformation = Spelled(type, phrased),
      interactionSource = source,
      cursorBrush = SolidColor(c.accent),
      decorationBox = { inner ->
        Box(
          Modifier.background(if (shows && enabled) c.surface else Color.Transparent, ControlShape)
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) c.accent else if (shows) c.field else Color.Transparent, ControlShape)
            .padding(padding ?: PaddingValues())
        ) {
          // The hint is drawn under the inner field and only while the text is empty.
          if (hint != null && value.text.isEmpty()) BasicText(hint, style = style.copy(color = c.ink2))
          inner()
        }
      },
    )
  }
}

/**
 * True for a paste shortcut: Cmd/Ctrl+V without Alt or Shift, or Shift+Insert without Ctrl.
 */
fun KeyEvent.isPasteKey(): Boolean {
  // Meta or Ctrl both count as the command modifier.
  val command = isMetaPressed || isCtrlPressed
  return (key == Key.V && command && !isAltPressed && !isShiftPressed) || (key == Key.Insert && isShiftPressed && !isCtrlPressed)
}

/**
 * Waits one frame so the target is laid out, then requests focus, ignoring any failure.
 */
suspend fun FocusRequester.takeWhenLaidOut() {
  // Suspends until the next frame, so a requester attached in this composition is ready.
  withFrameNanos { }
  // requestFocus throws when the requester is not attached to any node; that case is dropped.
  runCatching { requestFocus() }
}

/**
 * A label that names what the field beneath does, optionally with one small line of scope,
 * directly above its field.
 */
@Composable
fun Labeled(
    label: String,
    modifier: Modifier = Modifier,
    note: String? = null,
    labelStyle: TextStyle = type.bodyStrong,
    labelColor: Color = look.ink,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The inner Column keeps label and note together, outside the 6.dp gap before the field.
        Column {
            Say(label, style = labelStyle, color = labelColor)
            // An empty note still takes a line; only null omits it.
            if (note != null) Say(note, style = type.small, color = look.ink2)
        }
        content()
    }
}

/**
 * Why a record change was refused, as words a person can act on, in whichever language is
 * showing.
 */
@Composable
fun refusalWords(reason: RecordException.Reason): String = when (reason) {
    RecordException.Reason.NoFigure -> words.refusalNoFigure
    RecordException.Reason.EmptyPrediction -> words.refusalEmptyPrediction
    RecordException.Reason.JudgmentNeedsPrediction -> words.refusalNeedsPrediction
    RecordException.Reason.Draft -> words.refusalDraft
    RecordException.Reason.ChangedOnDisk -> words.refusalChanged
    RecordException.Reason.DraftFigure -> words.refusalDraftFigure
    // The three front-matter and recipe reasons share one message.
    RecordException.Reason.InvalidFrontMatter,
    RecordException.Reason.FrontMatterLayout,
    RecordException.Reason.InvalidRecipe -> words.refusalFrontMatter
    RecordException.Reason.TextBreaksSections -> words.refusalTextBreaks
    // An invalid name is shown with the read-only words.
    RecordException.Reason.ReadOnly, RecordException.Reason.InvalidName -> words.refusalReadOnly
    RecordException.Reason.AlreadyExists -> words.refusalAgain
}

@Composable
fun Refused(reason: RecordException.Reason) {
    Ask(null, refusalWords(reason), warn = true)
}

/**
 * A text field for a date, with a calendar toggle and quick picks while it is empty.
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
    onDay: (LocalDate?) -> Unit,
) {
    val t = words
    // The typed text, the push counter and the warning start over whenever `revision` changes.
    val typed = remember(revision) { mutableStateOf(text) }
    val pushed = remember(revision) { mutableStateOf(0) }
    val isWrong = remember(revision) { mutableStateOf(false) }
    val isOpen = remember { mutableStateOf(false) }
    // This is re-read on every keystroke, so the submit and the sheet see the current text.
    val day = dayOf(typed.value, today)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            dateBoxFlowItem(isEnabled, t, typed, pushed, isWrong, onDay, today, revision, name, focus, day, isOpen)
        }
        if (isWrong.value) Ask(null, t.dueInvalid, Modifier.width(360.dp), warn = true)
    }
}

/**
 * Reads [typed] as a date. Without a year, the next occurrence of that month and day
 * on or after [today] is taken. Returns null when the text isn't a valid date.
 */
fun dayOf(typed: String, today: LocalDate): LocalDate? {
    // NFKC folds full-width digits and separators to ASCII so the ASCII-only pattern can match
    // them, e.g. "２０２６／４／１２" reads as 2026/4/12.
    val s = Normalizer.normalize(typed, Normalizer.Form.NFKC)
    val m = DAY.matchEntire(s.trim()) ?: return null
    val (y, mo, d) = m.destructured
    // A given year is used as is. Without one, with today 2026-04-12, "3.5" gives 2027-03-05 and
    // "4.12" gives 2026-04-12. An impossible month or day, such as "2026.2.30", throws and yields
    // null.
    return try {
        if (y.isNotEmpty()) LocalDate.of(y.toInt(), mo.toInt(), d.toInt())
        else LocalDate.of(today.year, mo.toInt(), d.toInt())
            .let { if (it.isBefore(today)) it.plusYears(1) else it }
    } catch (e: DateTimeException) {
        null
    }
}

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
                        if (event.type == KeyEventType.KeyDown) onDay(at)
                        return@onPreviewKeyEvent true
                    }
                    else -> return@onPreviewKeyEvent false
                }
                // Consumed on the release too, so it does not reach what
                // sits behind the sheet.
                if (event.type == KeyEventType.KeyDown) at = stepped
                true
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(modifier = Modifier.width(DAY_CELL * 7), verticalAlignment = Alignment.CenterVertically) {
            SignButton(BenchIcons.Before, t.monthBefore) { at = at.minusMonths(1) }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Say(
                    DateTimeFormatter.ofLocalizedPattern("yMMMM").withLocale(t.locale).format(at),
                    style = type.bodyStrong,
                )
            }
            SignButton(BenchIcons.After, t.monthAfter) { at = at.plusMonths(1) }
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
                            .getDisplayName(java.time.format.TextStyle.NARROW_STANDALONE, t.locale)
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
            .clip(ControlShape)
            .background(
                when {
                    // The chosen fill is checked first, so hovering the chosen day keeps its
                    // chosen colour.
                    isAt -> c.chosen
                    hovered -> c.hover
                    else -> Color.Transparent
                },
            )
            .border(1.dp, if (isToday && !isAt) c.choice else Color.Transparent, ControlShape)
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
private fun trackFocus(onLeave: () -> Unit, wasFocused: MutableState<Boolean>, state: FocusState) {
    // This fires only when focus goes from held to lost. A field that starts unfocused, or gets
    // repeated unfocused events, never calls onLeave.
    if (wasFocused.value && !state.isFocused) onLeave()
    wasFocused.value = state.isFocused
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

// This file shows part of the top-level declarations of Fields.kt. It holds private helpers behind the date box:
// handling typed text, submitting a day, the quick-step actions, and the composable that wires the month sheet.
// Members used here that are declared elsewhere in the file:
// fun dayOf(typed: String, today: LocalDate): LocalDate?
// fun MonthSheet(start: LocalDate, today: LocalDate, onDay: (LocalDate) -> Unit)
// fun chooseDay(onDay: (LocalDate?) -> Unit, typed: MutableState<String>, pushed: MutableState<Int>, isWrong: MutableState<Boolean>, d: LocalDate)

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
            chooseDay(onDay, typed, pushed, isWrong, day)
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
            chooseDay(onDay, typed, pushed, isWrong, it)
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
    chooseDay(onDay, typed, pushed, isWrong, today.plusWeeks(1))
}

private fun pickInTwoWeeks(
    today: LocalDate,
    onDay: (LocalDate?) -> Unit,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>
) {
    chooseDay(onDay, typed, pushed, isWrong, today.plusWeeks(2))
}

private fun pickInOneMonth(
    today: LocalDate,
    onDay: (LocalDate?) -> Unit,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>
) {
    // plusMonths clamps to the month's last day, so Jan 31 gives Feb 28, or Feb 29 in a leap year.
    chooseDay(onDay, typed, pushed, isWrong, today.plusMonths(1))
}

// The flow items of the date field: the text box with its calendar button and
// month sheet popup, followed by either the quick pick buttons or a clear
// button. Helpers used here and declared elsewhere in this file:
//   private fun chooseDay(onDay: (LocalDate) -> Unit, typed: MutableState<String>, pushed: MutableState<Int>, isWrong: MutableState<Boolean>, d: LocalDate?)
//   dateBoxTypedChange, dateBoxDayFocus, dateBoxPickWeek, dateBoxPickTwoWeeks, dateBoxPickMonth
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.dateBoxFlowItem(
    isEnabled: Boolean,
    t: Texts,
    typed: MutableState<String>,
    pushed: MutableState<Int>,
    isWrong: MutableState<Boolean>,
    onDay: (LocalDate?) -> Unit,
    today: LocalDate,
    revision: Int,
    name: String,
    focus: FocusRequester?,
    day: LocalDate?,
    isOpen: MutableState<Boolean>,
) {
    Box {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The key is revision * 1000 + pushed, so it changes when either part changes, as long
            // as pushed stays in 0..999. For example, revision 2 and pushed 3 give 2003.
            TextBox(
                FieldView(typed.value, revision * 1000 + pushed.value), name,
                { text, _ -> onDateTyped(onDay, today, typed, isWrong, text) },
                Modifier.width(148.dp), hint = t.dueExample("${today.year}-12-12"),
                singleLine = true, enabled = isEnabled, focusRequester = focus,
                onLeave = { onDateSubmit(day, typed, onDay, pushed, isWrong) },
                padding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            )

            // The calendar button is only shown while enabled, so a disabled field cannot open the
            // sheet from here.
            if (isEnabled) SignButton(
                BenchIcons.Calendar, t.dueOpen, size = 40.dp, tint = look.ink2,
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
            DateBoxSheet(day, today, typed, pushed, isWrong, onDay, isOpen)
        }
    }

    // Quick picks while the box is empty, a clear button once it holds text.
    if (isEnabled && typed.value.isBlank()) {
        // Each quick pick counts from today, not from the day already shown.
        QuietButton(t.dueWeek, height = 40.dp) { pickInOneWeek(today, onDay, typed, pushed, isWrong) }
        QuietButton(t.dueTwoWeeks, height = 40.dp) {
            pickInTwoWeeks(today, onDay, typed, pushed, isWrong)
        }
        QuietButton(t.dueMonth, height = 40.dp) { pickInOneMonth(today, onDay, typed, pushed, isWrong) }
    } else if (isEnabled) {
        // Passing null to chooseDateBox clears the chosen date and the typed text together.
        SignButton(
            BenchIcons.Close, t.dueClear, size = 40.dp, tint = look.ink2,
        ) { chooseDay(onDay, typed, pushed, isWrong, null) }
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
