package com.bradania.bench.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Desktop

/** Clears the desktop's preferences and quit handlers when disposed. */
class DesktopHandlersDisposable(private val desktop: Desktop) : DisposableEffectResult {
    /**
     * Null removes each handler, so AWT falls back to its default preferences and quit behaviour.
     */
    override fun dispose() {
        desktop.setPreferencesHandler(null)
        desktop.setQuitHandler(null)
    }
}
