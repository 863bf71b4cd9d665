package com.bradania.bench.desktop.ui

import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.runtime.State

/** Wrap a text manager so that its paste action goes through the current paste guard. */
private class GuardedTextManager(
    private val textManager: TextContextMenu.TextManager,
    private val current: State<() -> Boolean>,
) : TextContextMenu.TextManager by textManager {
    /**
     * The guard is read through the state at each check, so a newer guard applies without
     * rewrapping.
     */
    override val paste get() = guardedPaste(textManager.paste) { current.value() }
}
