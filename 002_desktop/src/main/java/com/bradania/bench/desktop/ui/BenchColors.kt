/*
 * Holds a fixed set of named UI colors, with two ready-made instances in the companion object, one
 * for light and one for dark appearance. @Immutable tells Compose that the properties never change
 * after construction, so it can skip recomposition when the same palette is passed again. The
 * isDark flag lets callers branch on the appearance without comparing colors.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app's own color tokens, one set for the light and one for the dark theme.
 */
@Immutable
class BenchColors(
    val isDark: Boolean,
    val ground: Color,
    val side: Color,
    val surface: Color,
    val line: Color,
    val inner: Color,
    val field: Color,
    val choice: Color,
    val hover: Color,
    val ink: Color,
    val ink2: Color,
    val accent: Color,
    val accentPressed: Color,
    val onAccent: Color,
    val ask: Color,
    val askLine: Color,
    val chosen: Color,
    val onChosen: Color,
) {
    companion object {
        /**
         * The colors are written as 0xAARRGGBB values, and every one here is fully opaque (alpha
         * FF).
         */
        val Light = BenchColors(
            isDark = false,
            ground = Color(0xFFF6F7F8),
            side = Color(0xFFE9EBED),
            surface = Color(0xFFFFFFFF),
            line = Color(0xFFD5D9DE),
            inner = Color(0xFFE3E6EA),
            field = Color(0xFFC9CED4),
            choice = Color(0xFFAEB5BD),
            hover = Color(0xFFDDE0E4),
            ink = Color(0xFF1D2126),
            ink2 = Color(0xFF505A65),
            accent = Color(0xFF8E2663),
            accentPressed = Color(0xFF5F1741),
            onAccent = Color(0xFFFFFFFF),
            ask = Color(0xFFFFF7E0),
            askLine = Color(0xFFB8A46A),
            chosen = Color(0xFF1D2126),
            onChosen = Color(0xFFFFFFFF),
        )
        /**
         * Dark keeps the same roles as Light with the tones reversed. Ink and chosen become light,
         * while onAccent and onChosen become dark, so content keeps its contrast on the lighter
         * accent and chosen fills.
         */
        val Dark = BenchColors(
            isDark = true,
            ground = Color(0xFF15181B),
            side = Color(0xFF1C2024),
            surface = Color(0xFF23282D),
            line = Color(0xFF383F47),
            inner = Color(0xFF31383F),
            field = Color(0xFF4A535D),
            choice = Color(0xFF69737F),
            hover = Color(0xFF2C3238),
            ink = Color(0xFFECEEF0),
            ink2 = Color(0xFFABB4BD),
            accent = Color(0xFFEE9CCB),
            accentPressed = Color(0xFFF7C6E1),
            onAccent = Color(0xFF33091F),
            ask = Color(0xFF38321F),
            askLine = Color(0xFF8C7C4C),
            chosen = Color(0xFFECEEF0),
            onChosen = Color(0xFF15181B),
        )
    }
}
