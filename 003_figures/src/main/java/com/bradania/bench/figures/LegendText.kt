/*
 * Builds a figure's statistics legend as one Markdown paragraph, either for a single figure or for
 * lettered panels. Both paths gather sentences in the same order: an opening sentence from the
 * title, each figure's statistics sentences from Writer, then a closing of an optional star key
 * and the software line. Words supplies every sentence by key and joins sentences into paragraphs,
 * while Markdown escapes titles and letters and finally guards the paragraph's start. Two
 * formatters, for confidence levels and doses, render numbers for legend wording.
 */
package com.bradania.bench.figures

import com.bradania.bench.data.FigureData
import com.bradania.bench.records.LegendNumbers
import com.bradania.bench.records.NUnit
import com.bradania.bench.records.TestMark
import java.math.BigDecimal

/** A figure's statistics legend, written out as Markdown prose. */
object LegendText {
    /** Most significant digits a dose is written with before it is fitted instead. */
    private const val MOST_OF_A_DOSE = 4

    /**
     * An absent or empty title gives an empty opening string, so the list still starts with that
     * element before the Writer sentences.
     */
    fun of(
        figure: AnalysedFigure,
        words: Words,
        version: String,
    ): String {
        val writer = Writer(figure, words)
        val sentences =
            listOf(title(figure.recipe.title, words)) +
                writer.sentences() +
                closing(listOf(figure), words, version)
        return Markdown.paragraph(words.paragraph(sentences))
    }

    /** One legend for several panels: each panel's sentences led by its letter, the
     * overall title joined to the first panel, and one closing for all of them. */
    fun ofPanels(
        title: String?,
        panels: List<Pair<String, AnalysedFigure>>,
        boldLetters: Boolean,
        words: Words,
        version: String,
    ): String {
        // Each panel becomes one string holding its optional own title, then its Writer sentences,
        // led by its escaped letter.
        val parts =
            panels.map { (letter, figure) ->
                // A panel's own title is used as is when it already ends a sentence.
                val own =
                    figure.recipe.title
                        ?.let(Markdown::label)
                        ?.ifEmpty { null }
                        ?.let { if (isEnded(it)) it else words.say("panel.title", "title" to it) }.orEmpty()
                val text = words.paragraph(listOf(own) + Writer(figure, words).sentences())
                val shown = Markdown.label(letter)
                // With an empty letter only the text is kept; otherwise the "panel" wording places
                // the letter, and when bold letters are off the first "**letter**" in the result
                // is replaced with the bare letter.
                when {
                    shown.isEmpty() -> text
                    boldLetters -> words.say("panel", "letter" to shown, "text" to text)
                    else -> words.say("panel", "letter" to shown, "text" to text).replaceFirst("**$shown**", shown)
                }
            }
        // The overall title shares a paragraph with the first panel only; with no panels, take(1)
        // is empty and this holds just the title.
        val head = listOf(words.paragraph(listOf(title(title, words)) + parts.take(1))) + parts.drop(1)
        val all = head + closing(panels.map { it.second }, words, version)
        // Empty pieces are dropped before joining with spaces, so a missing title or empty panel
        // leaves no double space.
        return Markdown.paragraph(all.filter { it.isNotEmpty() }.joinToString(" "))
    }

    /** The legend's opening sentence from the figure's title, or nothing without one. */
    private fun title(
        markup: String?,
        words: Words,
    ): String {
        // Markup is escaped before the ending check, so the check sees the written form.
        val label = markup?.let(Markdown::label).orEmpty()
        return when {
            label.isEmpty() -> ""
            else -> words.say(if (isEnded(label)) "title.ended" else "title", "title" to label)
        }
    }

    /**
     * Requires a non-empty title, since last() throws on an empty string; both callers test for
     * emptiness first.
     */
    private fun isEnded(title: String): Boolean = title.last() in ".?!。？！…"

    private fun closing(
        figures: List<AnalysedFigure>,
        words: Words,
        version: String,
    ): List<String> {
        // The star key is added only when some figure actually shows stars.
        val stars = if (figures.any(::showsStars)) words.say("stars") else null
        // The software sentence is always present, so closing returns one or two sentences.
        val software = words.say("software", "version" to version)
        return listOfNotNull(stars, software)
    }

    /** Whether the figure marks significance with stars, on brackets or in a note. */
    private fun showsStars(figure: AnalysedFigure) =
        (figure.recipe.test.show == TestMark.Stars && (figure.brackets.isNotEmpty() || figure.recipe.style.showNotes && figure.hasNoteOfP))

    /** The confidence level as a percentage without rounding, e.g. 0.95 as 95%. */
    fun level(confidence: Double) = "${BigDecimal(confidence.toString()).movePointRight(2).stripTrailingZeros().toPlainString()}%"

    /** A dose written plainly, or fitted when that needs too many significant digits. */
    fun dose(value: Double): String =
        LegendNumbers.plain(value).let {
            // Only digits count, with leading and trailing zeros ignored: a plain 0.0125 gives
            // 00125, trimmed to 125, three digits, so it is kept, while 12345.6 keeps six digits
            // and is fitted.
            if (it.filter(Char::isDigit).trim('0').length <= MOST_OF_A_DOSE) it else LegendNumbers.fitted(value)
        }
}

/** Whether a listed unit that is not a repeated measure clashes with column groups
 * that have repeated subjects. */
fun contradictsSubjects(unit: NUnit, data: FigureData): Boolean =
    unit is NUnit.Listed &&
        !unit.isRepeatedMeasure &&
        data is FigureData.Columns &&
        data.groups.any { it.repeatedSubjects.isNotEmpty() }
