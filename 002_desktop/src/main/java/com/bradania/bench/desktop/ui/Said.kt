/*
 * Turns label markup, or a message said in the current words, into styled Compose text. Said
 * resolves a message to markup, and Marked builds the shown string with marked, which splits the
 * markup into lines and spans, keeps spaced signs with their neighbours and sets superscript runs
 * small and raised. Screen readers get the plain reading when it differs from what is shown.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em

import com.bradania.bench.desktop.texts.Phrases
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.workbench.Message

private const val SIGNS = "=<>≤≥×"
private val BETWEEN = Regex(" ([$SIGNS]) ")
/**
 * Each superscript stands at the same index as its ordinary character in LOWERED, so both strings
 * must keep the same order and length; for example ⁻ at index 11 maps to −.
 */
private const val ABOVE = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻ⁿ"
private const val LOWERED = "0123456789+−n"
private val RAISED = Regex("[$ABOVE]+")

// A sign set off by spaces gets a word joiner after each space, so the line does not break beside the sign.
private fun together(text: String): String =
    if (text.none(SIGNS::contains)) text else BETWEEN.replace(text) { " \u2060${it.groupValues[1]} \u2060" }

/**
 * Copies text between superscript runs unchanged and redraws each run as ordinary characters; for
 * "m²" it appends "m", then "2" raised by 0.4 at 0.72 em. Text with no runs is appended whole.
 */
private fun AnnotatedString.Builder.raised(text: String) {
    var from = 0
    for (mark in RAISED.findAll(text)) {
        append(text.substring(from, mark.range.first))
        withStyle(SpanStyle(baselineShift = BaselineShift(0.4f), fontSize = 0.72.em)) {
            append(mark.value.map { LOWERED[ABOVE.indexOf(it)] }.joinToString(""))
        }
        // range.last is inclusive, so the next plain stretch starts one past it.
        from = mark.range.last + 1
    }
    append(text.substring(from))
}

/** Styled text from label markup: the type's face over the whole, italic runs slanted, and raised
 *  marks set small and high. */
fun marked(markup: String, type: BenchType, phrased: Boolean = false): AnnotatedString = buildAnnotatedString {
    // The face style is left open for the whole build, so it covers every line; a null face adds
    // nothing.
    type.face(markup)?.let(::pushStyle)
    LabelMarkup.parse(markup).forEachIndexed { index, line ->
        if (index > 0) append('\n')
        for (span in line) {
            // Phrasing comes before together, so the signs are joined in the phrased words.
            val words = if (phrased) Phrases.joined(span.text) else span.text
            val spoken = together(words)
            if (span.italic) withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { raised(spoken) } else raised(spoken)
        }
    }
}

/** The plain reading of the markup. */
fun plain(markup: String): String = LabelMarkup.plain(markup)

@Composable
fun said(message: Message): String {
    // Reading words outside remember makes it a key, so a change of words says the message again.
    val t = words
    return remember(message, t) { t.say(message) }
}

@Composable
fun Said(
    message: Message,
    modifier: Modifier = Modifier,
    style: TextStyle = type.body,
    color: Color = look.ink,
    maxLines: Int = Int.MAX_VALUE,
) = Marked(said(message), modifier = modifier, style = style, color = color, maxLines = maxLines)

@Composable
fun Marked(
    markup: String,
    modifier: Modifier = Modifier,
    style: TextStyle = type.body,
    color: Color = look.ink,
    maxLines: Int = Int.MAX_VALUE,
    phrased: Boolean = false,
) {
    val t = type
    val text = remember(markup, t, phrased) { marked(markup, t, phrased) }
    // Screen readers get the plain reading wherever the shown text differs from it.
    val heard = remember(markup) { plain(markup) }
    // Replacing the semantics keeps readers from hearing the word joiners and redrawn
    // superscripts; matching strings leave the modifier untouched.
    val shown = if (text.text != heard) modifier.clearAndSetSemantics { this.text = AnnotatedString(heard) } else modifier
    BasicText(
        text = text,
        modifier = shown,
        style = style.copy(color = color),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/** The plain reading of every message, one per line. */
fun Texts.sayAll(messages: List<Message>): String =
    messages.joinToString("\n") { LabelMarkup.plain(say(it)) }
