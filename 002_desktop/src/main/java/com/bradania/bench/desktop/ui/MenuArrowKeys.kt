package com.bradania.bench.desktop.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Moves menu focus up or down with the arrow keys. The arrow keys are consumed
 * on both key down and key up; focus moves only on key down.
 */
internal class MenuArrowKeys(private val focus: FocusManager) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val to = when (event.key) {
            Key.DirectionDown -> FocusDirection.Down
            Key.DirectionUp -> FocusDirection.Up
            else -> return false
        }
        if (event.type == KeyEventType.KeyDown) focus.moveFocus(to)
        // The arrow's key up is consumed too, so no outer handler sees a key up without its key
        // down.
        return true
    }
}
