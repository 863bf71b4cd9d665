package com.bradania.bench.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.texts.AppLanguage
import com.bradania.bench.desktop.texts.Texts

/**
 * Static local: a new value recomposes the whole subtree instead of tracking readers. Code outside
 * BenchLook gets the light palette.
 */
internal val LocalColors: ProvidableCompositionLocal<BenchColors> = staticCompositionLocalOf { BenchColors.Light }

/**
 * Outside BenchLook, type falls back to the English settings.
 */
internal val LocalType: ProvidableCompositionLocal<BenchType> = staticCompositionLocalOf { BenchType(AppLanguage.EN) }

// Texts have no sensible default; BenchLook must provide them.
internal val LocalTexts: ProvidableCompositionLocal<Texts> = staticCompositionLocalOf { error("no texts") }

/** Components paint from the current Bench look. */
internal val look: BenchColors
    @Composable get() = LocalColors.current

internal val type: BenchType
    @Composable get() = LocalType.current

internal val words: Texts
    @Composable get() = LocalTexts.current

/** Rounded corners used for Bench's controls and cards. */
internal val ControlShape = RoundedCornerShape(8.dp)
internal val CardShape = RoundedCornerShape(12.dp)

/**
 * Composable only because the default colour reads look, so it needs the current theme.
 */
@Composable
internal fun cardLine(
    color: Color =
        look.line,
) =
    BorderStroke(1.dp, color)

/** Pure white that does not follow the theme. */
internal val Paper = Color(0xFFFFFFFF)

/**
 * Provides Bench's colours, type, texts, layout direction, clipboard,
 * selection colours and scrollbar style to [content].
 */
@Composable
internal fun BenchLook(
    texts: Texts,
    isDark: Boolean,
    direction: LayoutDirection =
        if (texts.language.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr,
    content: @Composable () -> Unit,
) {
    val benchColors = if (isDark) BenchColors.Dark else BenchColors.Light
    // Read the outer clipboard before the provider below replaces it, so the wrapper wraps the
    // parent's clipboard and not itself.
    val clipboard = LocalClipboard.current
    // Keyed on language, so a BenchType is only rebuilt when the language changes, not on every
    // recomposition.
    val benchType = remember(texts.language) { BenchType(texts.language) }

    // Every value here is computed from the same benchColors, so switching isDark updates
    // selection and scrollbar colours together.
    CompositionLocalProvider(
        LocalColors provides benchColors,
        LocalType provides benchType,
        LocalTexts provides texts,
        LocalLayoutDirection provides direction,
        // Everything under this tree goes through the wrapped clipboard.
        LocalClipboard provides remember(clipboard) { CleanClipboard(clipboard) },
        // Text selection follows the accent colour.
        LocalTextSelectionColors provides
            TextSelectionColors(
                handleColor =
                    benchColors.accent,
                backgroundColor =
                    benchColors.accent.copy(alpha = if (benchColors.isDark) 0.38f else 0.22f),
            ),
        // One scrollbar style for the whole tree.
        LocalScrollbarStyle provides
            ScrollbarStyle(
                minimalHeight = 32.dp,
                thickness = 8.dp,
                shape = RoundedCornerShape(4.dp),
                hoverDurationMillis = 200,
                unhoverColor = benchColors.ink.copy(alpha = 0.18f),
                hoverColor = benchColors.ink.copy(alpha = 0.42f),
            ),
        content = content,
    )
}
