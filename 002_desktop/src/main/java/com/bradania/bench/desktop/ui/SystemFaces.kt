package com.bradania.bench.desktop.ui

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.SystemFont

/**
 * Faces the system provides, named rather than bundled: the first one the machine has is used.
 */
object SystemFaces {
    /** Japanese: Hiragino on macOS, Yu Gothic or Meiryo on Windows, Noto Sans CJK on Linux. */
    val japanese: SpanStyle = SpanStyle(
        fontFamily = FontFamily(
            SystemFont("Hiragino Sans"),
            SystemFont("Yu Gothic UI"),
            SystemFont("Meiryo"),
            SystemFont("Noto Sans CJK JP"),
        ),
    )
}
