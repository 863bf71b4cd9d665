package com.bradania.bench.desktop.ui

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

// Optional year, then month and day, separated by -, /, . or the CJK date marks.
private val DAY = Regex("(?:([0-9]{4})\\s*[-/.\u5e74]\\s*)?([0-9]{1,2})\\s*[-/.\u6708]\\s*([0-9]{1,2})\\s*\u65e5?")

private val DAY_CELL = 34.dp

/**
 * A text field that keeps its own local [TextFieldValue], so the cursor survives every keystroke.
 * A new text from [view] is adopted only when [FieldView.revision] changes. Every edit is passed
 * upward via [onType].
 */
@Composable
fun TextBox(view: FieldView, name: String, onType: (String, Boolean) -> Unit, modifier: Modifier = Modifier, style: TextStyle = type.body, hint: String? = null, minLines: Int = 1, isOneLine: Boolean = false, isEnabled: Boolean = true, isBare: Boolean = false, phrased: Boolean = false, padding: PaddingValues? = PaddingValues(horizontal = 12.dp, vertical = 10.dp), focus: FocusRequester? = null, onLeave: () -> Unit = {}, onEnter: (() -> Unit)? = null, onPaste: (() -> Boolean)? = null) {
  // When the revision changes, take the view's text and keep the cursor clamped to the new length.
  var value by remember { mutableStateOf(TextFieldValue(view.text, TextRange(view.text.length))) }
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
  val shows = !isBare || isFocused || isHovered
  PasteGuard(onPaste) {
    BasicTextField(
      value = value,
      onValueChange = { value = it; onType(it.text, it.text.contains('\n')) },
      modifier = modifier
        .let { if (focus != null) it.focusRequester(focus) else it }
        .onFocusChanged {
          if (it.isFocused && !wasFocused) onEnter?.invoke()
          if (!it.isFocused && wasFocused) onLeave()
          // Remembering the last state makes onEnter and onLeave fire once per transition, not on
          // every focus callback with an unchanged state.
          wasFocused = it.isFocused
        }
        .onPreviewKeyEvent {
          when {
            // Only KeyDown counts, so a shortcut is not handled again on key release.
            it.type != KeyEventType.KeyDown -> false
            // The result of onPaste decides consumption: false lets the field run its own paste.
            onPaste != null && it.isPasteKey() -> onPaste()
            // Clearing focus here also triggers onLeave through onFocusChanged.
            it.key == Key.Escape -> { focusManager.clearFocus(); true }
            else -> false
          }
        }
        .semantics { contentDescription = name },
      enabled = isEnabled,
      textStyle = style.copy(color = c.text),
      keyboardOptions = KeyboardOptions(capitalization = if (phrased) KeyboardCapitalization.Sentences else KeyboardCapitalization.None),
      singleLine = isOneLine,
      minLines = minLines,
      interactionSource = source,
      decorationBox = { inner ->
        Box(
          (if (shows) Modifier.border(1.dp, if (isFocused) c.accent else c.line) else Modifier)
            .padding(padding ?: PaddingValues())
        ) {
          // The hint is drawn under the inner field and only while the text is empty.
          if (hint != null && value.text.isEmpty()) BasicText(hint, style = style.copy(color = c.faint))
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
