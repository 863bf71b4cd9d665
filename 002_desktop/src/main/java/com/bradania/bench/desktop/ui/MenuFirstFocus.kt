package com.bradania.bench.desktop.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Sends keyboard focus to the first menu item once it is actually laid out.
 */
internal class MenuFirstFocus(private val first: FocusRequester) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Waits until the item is laid out before taking focus, rather than requesting it at once.
        first.takeWhenLaidOut()
    }
}
