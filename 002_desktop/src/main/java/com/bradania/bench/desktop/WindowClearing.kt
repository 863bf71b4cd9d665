package com.bradania.bench.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Clears the platform's window once the window is disposed. */
class WindowClearing(private val platform: DesktopPlatform) : DisposableEffectResult {
    override fun dispose() {
        // Dropping the reference leaves the platform holding no disposed window.
        platform.window = null
    }
}
