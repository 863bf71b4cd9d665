/*
 * Provides two form building blocks: a text field that keeps its own editable value and reports
 * each change, focus exit, Enter, Tab and paste back to callers, and a captioned column that wraps
 * other controls. The text field seeds its value from a FieldView and reports every edit through
 * onType. Focus and key handling run through modifiers on the same field. The drawn box reads the
 * focused state from the shared interaction source.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.*
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.FieldView

/** Holds the field's editable value, reset from the view whenever the view bears text. */
@Composable
private fun rememberFieldState(view: FieldView): MutableState<TextFieldValue> {
    val value = remember { mutableStateOf(TextFieldValue(view.value)) }
    // This runs on every recomposition, so while the view is text-bearing, view.value replaces
    // whatever the user typed locally. Otherwise the remembered value keeps the local edits.
    if (view.isTextBearing) value.value = TextFieldValue(view.value)
    return value
}

/** A themed text field with an optional hint; each edit is reported with whether it is still
 *  being composed. */
@Composable
fun TextBox(
    view: FieldView,
    name: String,
    onType: (String, Boolean) -> Unit,
    modifier: Modifier,
    style: TextStyle,
    hint: String?,
    minLines: Int,
    isOneLine: Boolean,
    isEnabled: Boolean,
    isBare: Boolean,
    phrased: Boolean,
    padding: PaddingValues,
    focus: FocusRequester?,
    onLeave: () -> Unit,
    onEnter: () -> Unit,
    onPaste: () -> Unit,
) {
    val colors = Colors
    val focusManager = LocalFocusManager.current
    val source = remember { MutableInteractionSource() }
    val focused = source.collectIsFocusedAsState()
    // This starts from the current focus so that the first focus event is compared against a real
    // prior state rather than an assumed one.
    val wasFocused = remember { mutableStateOf(focused.value) }
    val valueState = rememberFieldState(view)
    // A bare field loses its fill and resting border but still gets the accent border while
    // focused.
    val shows = !isBare

    // The Boolean passed to onType is true while an input method composition is still open, so
    // callers can tell unfinished text from final text.
    BasicTextField(
        value = valueState.value,
        onValueChange = {
            // A single-line field never keeps a line break: each run of them becomes one space.
            var next = it
            if (isOneLine && it.text.any { c -> c == '\n' || c == '\r' })
                next = next.copy(text = it.text.replace(Regex("[\\r\\n]+"), " "))
            valueState.value = next
            onType(next.text, next.composition != null)
        },
        modifier = modifier.then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .onFocusChanged {
                // Losing focus after having held it counts as leaving the field.
                if (wasFocused.value && !it.isFocused) onLeave()
                // This must be updated after the check above, or the transition from focused to
                // unfocused would never be seen.
                wasFocused.value = it.isFocused
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // In a multi-line field, Enter falls through to false, so the field inserts the
                // line break itself.
                when {
                    isOneLine && event.key == Key.Enter -> {
                        onEnter()
                        true
                    }
                    // Tab is always consumed, so no tab character ever reaches the text. Shift+Tab
                    // moves focus back and plain Tab moves it forward.
                    event.key == Key.Tab -> {
                        focusManager.moveFocus(if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
                        true
                    }
                    // This returns false so the field still performs the paste, with onPaste
                    // running first, before the pasted text arrives in onValueChange.
                    event.isCtrlPressed && event.key == Key.V -> {
                        onPaste()
                        false
                    }
                    else -> false
                }
            }
            .semantics { contentDescription = name },
        enabled = isEnabled,
        textStyle = style.copy(color = colors.ink),
        minLines = minLines,
        visualTransformation = Spelled(type, phrased),
        interactionSource = source,
        cursorBrush = SolidColor(colors.accent)
    ) { inner ->
        Box(
            modifier = Modifier
                .background(if (shows && isEnabled) colors.surface else Color.Transparent, ControlShape)
                .border(if (focused.value) 2.dp else 1.dp,
                    if (focused.value) colors.accent
                    else if (shows) colors.field else Color.Transparent, ControlShape)
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // The hint is drawn before inner, so the cursor and text paint over it. It disappears
            // as soon as any character is present.
            if (valueState.value.text.isEmpty() && hint != null)
                 Say(hint, style = style, color = colors.ink2)
            inner()
        }
    }
}

/** A caption, with an optional note, placed above [content]. */
@Composable
fun Labeled(
    label: String,
    modifier: Modifier,
    note: String?,
    labelStyle: TextStyle,
    labelColor: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The heading role is set on the whole column, content included, not only on the caption.
    Column(modifier = modifier.semantics { heading() }) {
        Say(
            label,
            style = labelStyle,
            color = labelColor
        )
        // The note uses the default styling of Say, unlike the caption, which uses labelStyle and
        // labelColor.
        if (note != null) Say(note)
        content()
    }
}
