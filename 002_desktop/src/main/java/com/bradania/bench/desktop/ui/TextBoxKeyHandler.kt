package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Key handling for [TextBox]: plain Tab moves focus (Shift+Tab backwards),
 * Enter in a single-line box calls [onEnter] or moves focus on, and — when
 * [onPaste] is wired — the paste shortcut is handed to it. Enter and paste
 * inside an open IME composition are left alone.
 *
 * @return whether the event was consumed; `false` lets the editor keep its key.
 */
fun textBoxKeyHandler(
    focusManager: FocusManager,
    isOneLine: Boolean,
    onEnter: (() -> Unit)?,
    onPaste: (() -> Boolean)?,
    value: MutableState<TextFieldValue>,
    e: KeyEvent,
): Boolean =
    when {
        // Tab with Ctrl, Alt or Meta falls through, so those shortcuts reach the editor.
        e.key == Key.Tab && !e.isCtrlPressed && !e.isAltPressed && !e.isMetaPressed -> {
            if (e.type == KeyEventType.KeyDown) {
                focusManager.moveFocus(
                    if (e.isShiftPressed) FocusDirection.Previous else FocusDirection.Next,
                )
            }
            // Key-up is consumed too, so the editor never inserts a tab character.
            true
        }
        isOneLine && (e.key == Key.Enter || e.key == Key.NumPadEnter) &&
            value.value.composition == null -> {
            if (e.type == KeyEventType.KeyDown) {
                if (onEnter != null) {
                    onEnter()
                } else {
                    focusManager.moveFocus(FocusDirection.Next)
                }
            }
            // Consumed on every event type, so no newline reaches a one-line box.
            true
        }
        onPaste != null && e.isPasteKey() &&
            value.value.composition == null -> {
            // Key-up is never consumed here. On key-down, false from onPaste lets the editor paste
            // normally.
            e.type == KeyEventType.KeyDown && onPaste()
        }
        else -> false
    }
