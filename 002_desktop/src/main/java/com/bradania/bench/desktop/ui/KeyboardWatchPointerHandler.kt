package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Clears [inUse] when the mouse presses.
 *
 * Events are watched on the *Initial* pass and never consumed.
 *
 * @property inUse The shared gate; false on a press, true again only on a key.
 */
internal class KeyboardWatchPointerHandler(
    private val inUse: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Runs until the pointer input coroutine is cancelled. Nothing is consumed, so other
            // handlers still get every event.
            while (true) {
                // The Initial pass sees the press before children, so the flag clears even if a
                // child consumes it.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press) inUse.value = false
            }
        }
    }
}
