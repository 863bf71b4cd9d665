package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Flips [inUse] on when any key goes down from the keyboard.
 *
 * This observes keys passively and consumes nothing; a mouse press clears the
 * flag again (see [KeyboardWatchPointerHandler]).
 *
 * @property inUse The shared gate; set true on a key press, false on a mouse press.
 */
internal class KeyDownWatcher(private val inUse: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key down sets the flag; key up never changes it.
        if (event.type == KeyEventType.KeyDown) inUse.value = true
        // Returning false leaves the key unconsumed, so other key handlers still receive it.
        return false
    }
}
