package com.bradania.bench.desktop

import androidx.compose.ui.window.FrameWindowScope

import com.bradania.bench.desktop.state.Appearance

/**
 * Applies the [Appearance] preference through the macOS client property "apple.awt.windowAppearance"; [Appearance.System]
 * clears it so the window follows the OS.
 */
fun FrameWindowScope.applyAppearance(appearance: Appearance) {
    // Other platforms ignore this macOS client property, so it is set on every platform.
    window.rootPane.putClientProperty(
        "apple.awt.windowAppearance",
        when (appearance) {
            // Null removes the property rather than storing a value.
            Appearance.System -> null
            Appearance.Light -> "NSAppearanceNameAqua"
            Appearance.Dark -> "NSAppearanceNameDarkAqua"
        },
    )
}
