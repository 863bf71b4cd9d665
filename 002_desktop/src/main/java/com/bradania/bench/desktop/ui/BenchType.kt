package com.bradania.bench.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.bradania.bench.desktop.texts.AppLanguage
import com.bradania.bench.desktop.texts.Phrases

/**
 * The app's text styles, all derived from one base style set up for the current
 * language. Japanese text is spelled with a span that forces the system's Japanese face.
 */
@Immutable
class BenchType(private val language: AppLanguage) {

    /**
     * Every style below is a copy of this one, so the locale, tabular figures and content-based
     * direction carry into all of them.
     */
    private val base = TextStyle(
        fontFamily = FontFamily.Default,
        // Tabular figures, so every digit takes the same width.
        fontFeatureSettings = "tnum",
        // The language the text is written in.
        localeList = LocaleList(language.id),
        // Let each string take its own direction from its content.
        textDirection = TextDirection.Content,
        platformStyle = PlatformTextStyle(null, null),
        // Center the text in its line height, without trimming.
        lineHeightStyle = LineHeightStyle(
            LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None,
        ),
    )

    /**
     * Line heights are multiples of the font size: 34sp at 1.40em gives a line about 47.6sp tall.
     */
    val headline = base.style(34, 1.40f, FontWeight.SemiBold)
    val title = base.style(22, 1.45f, FontWeight.SemiBold)
    val prediction = base.style(21, 1.6f, FontWeight.SemiBold)
    val predictionBeside = base.style(16, 1.6f, FontWeight.SemiBold)
    val predictionField = base.style(19, 1.6f, FontWeight.SemiBold)
    val section = base.style(16, 1.5f, FontWeight.SemiBold)
    val study = base.style(15, 1.5f, FontWeight.SemiBold)

    val way = base.style(15, 1.4f, FontWeight.SemiBold)

    // Controls.
    val button = base.style(14, 1.4f, FontWeight.SemiBold)
    // Standalone text buttons: regular weight.
    val buttonSmall = base.style(13, 1.4f)
    val body = base.style(14, 1.7f)
    val bodyStrong = base.style(14, 1.7f, FontWeight.SemiBold)
    // The long-form register, with a loose line height.
    val reading = base.style(15, 1.7f)

    // The studies list.
    val listTitle = base.style(13, 1.45f, FontWeight.Medium)
    val listName = base.style(13, 1.4f)

    // Captions.
    val small = base.style(13, 1.6f)
    val smallStrong = base.style(13, 1.6f, FontWeight.SemiBold)
    // Footnotes, marks and tab labels.
    val tiny = base.style(12, 1.5f)
    val tinyStrong = base.style(12, 1.5f, FontWeight.SemiBold)

    /**
     * Weight defaults to Normal. The line height is relative, so body at 14sp and 1.7em gets a
     * line of 23.8sp.
     */
    private fun TextStyle.style(
        size: Int,
        lineHeight: Float,
        weight: FontWeight = FontWeight.Normal,
    ): TextStyle = copy(fontSize = size.sp, fontWeight = weight, lineHeight = lineHeight.em)

    /** The SpanStyle that forces the Japanese face onto [text] — or `null` for no span at
     *  all. */
    fun face(text: CharSequence): SpanStyle? =
        if (language == AppLanguage.JA || text.isJapanese()) SystemFaces.japanese else null

    /** [text], joined through [Phrases] when [phrased], with the Japanese face spanned
     *  over all of it when [face] gives one. */
    fun spelled(text: String, phrased: Boolean = false): AnnotatedString {
        // Phrasing runs first, so the face check sees the joined text.
        val shown = if (phrased) Phrases.joined(text, language) else text
        val span = face(shown)
        // Empty text, or text with no face, gets no span. Otherwise one span covers the whole
        // string, from 0 to its length.
        return if (span == null || shown.isEmpty()) AnnotatedString(shown)
        else AnnotatedString(shown, listOf(AnnotatedString.Range(span, 0, shown.length)))
    }

    /**
     * Checks each UTF-16 unit against the kana block, U+3040 to U+30FF, and the basic Han block,
     * U+4E00 to U+9FFF.
     */
    private fun CharSequence.isJapanese(): Boolean {
        // Kana is Japanese by itself, in every language mode.
        if (any { it in '\u3040'..'\u30FF' }) return true
        // Han counts as Japanese only outside the Chinese and Korean modes.
        if (language in HAN) return false
        return any { it.code in 0x4E00..0x9FFF }
    }

    private companion object {
        /**
         * In these modes, Han characters are taken as the language's own script and get no
         * Japanese face.
         */
        val HAN = setOf(AppLanguage.ZH_HANS, AppLanguage.ZH_HANT, AppLanguage.KO)
    }
}
